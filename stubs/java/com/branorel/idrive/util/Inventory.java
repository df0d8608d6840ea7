/*
 * Stand-in for the in-app billing helper's inventory: the billing stand-in owns no purchase.
 */
package com.branorel.idrive.util;

public class Inventory {
}
