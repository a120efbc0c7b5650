package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the SDK's flags on the elements of a layout file.
 */
public final class SecureLayoutParser {

    private SecureLayoutParser() {
    }

    /**
     * The boolean attribute {@code attrName}, in any namespace, of the element at the parser: a
     * literal or a reference to a bool resource. {@code defaultValue} when the element lacks it.
     */
    public static boolean isSecureElement(Context context, XmlPullParser parser, String attrName, boolean defaultValue) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (attrName.equals(parser.getAttributeName(i))) {
                String value = parser.getAttributeValue(i);

                if (value != null && value.startsWith("@")) {
                    return context.getResources().getBoolean(Integer.parseInt(value.substring(1)));
                }

                return Boolean.parseBoolean(value);
            }
        }

        return defaultValue;
    }

    /**
     * Releases the parser once the layout is read.
     */
    public static void recycle(XmlResourceParser parser) {
        parser.close();
    }
}
