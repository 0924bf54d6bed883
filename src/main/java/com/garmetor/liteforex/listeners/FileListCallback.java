/*
 * Hands over a raw list, whose elements carry no declared type, through onCookiesLoaded.
 */
package com.garmetor.liteforex.listeners;

import java.util.List;

public interface FileListCallback {
    @SuppressWarnings("rawtypes")
    void onCookiesLoaded(List list);
}
