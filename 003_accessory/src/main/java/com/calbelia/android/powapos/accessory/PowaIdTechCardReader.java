/*
 * Declares a class with no fields or methods, so its instances carry no state.
 */
package com.calbelia.android.powapos.accessory;

public class PowaIdTechCardReader
{
}
