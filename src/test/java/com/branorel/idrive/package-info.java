/**
 * Every test here draws with Robolectric's native graphics, so all of them share one sandbox and
 * one stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.branorel.idrive;

import org.robolectric.annotation.GraphicsMode;
