/*
 * Two custom permission names, kept as string constants so code can name them without retyping the
 * strings.
 */
package com.pelsavio.socialprivacyscanner;

public final class Manifest
{
    public static final class permission
    {
        public static final String ACCESS_DATA = "com.pelsavio.socialprivacyscanner.provider.ACCESS_DATA";
        public static final String C2D_MESSAGE = "com.pelsavio.socialprivacyscanner.permission.C2D_MESSAGE";
    }
}
