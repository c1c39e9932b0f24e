/*
 * Re-exports the generated attrs_icon styleable array as a package-visible constant.
 */
package com.mibelor.flashlight;

/**
 * The attributes that the colour pickers (IPPMC, IPPSB, IPPSL) read from their XML. Index 0 is
 * the default icon.
 */
final class IconAttributes {
    static final int[] attrs_icon = R.styleable.attrs_icon;
}
