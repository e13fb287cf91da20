/*
 * Makes every location template Serializable and fixes one shared string key constant.
 */
package com.braterel.travelsense.data;

import java.io.Serializable;

public abstract class AbstractLocationTemplate implements LocationTemplate, Serializable {
    public static final String BUNDLE_KEY = "template";
}
