/*
 * Declares six empty nested holder classes, ReString through ReLayout, inside a final outer class.
 */
package com.solrodex.smap.constants;

public final class ResourceConstants {

    public static final class ReString {

    }

    public static final class ReColor {

    }

    public static final class ReDrawable {

    }

    public static final class ReAnim {
    }

    public static final class ReId {

    }

    public static final class ReLayout {

    }
}
