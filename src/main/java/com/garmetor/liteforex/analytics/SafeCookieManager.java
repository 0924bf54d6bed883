/*
 * Keeps cookie strings in memory as one string of DES-encrypted entries joined by ", ", with reads
 * and writes run on a background LooperThread. saveCookies encrypts each entry with a fixed key
 * decoded from Base64. loadCookies decrypts every entry and passes the list to the callback only
 * if all of them decrypt. Null or empty state gives no callback.
 */
package com.garmetor.liteforex.analytics;

import com.garmetor.liteforex.models.DecodedValue;
import com.garmetor.liteforex.listeners.FileListCallback;
import com.garmetor.liteforex.support.CryptoUtils;
import com.garmetor.liteforex.support.LooperThread;

import java.util.ArrayList;
import java.util.List;

public class SafeCookieManager
{
 //------ VARIABLES
 private final LooperThread queue = new LooperThread("safeCookiesManager");
 /**
  * volatile so that hasCookies and clear, on the caller's thread, see the value written on the
  * queue thread.
  */
 private volatile String cookies;

 private void readCookies(FileListCallback listener)
 {
  try
  {
   if (cookies != null && !cookies.equals(""))
   {
    List<String> list = new ArrayList<>();
    // The separator matches the one writeCookies puts between entries.
    String[] cookiesTmp = cookies.split(", ");
    boolean failed = false;
    for (int i = 0; i < cookiesTmp.length; i++)
    {
     DecodedValue value = CryptoUtils.decryptDes(cookiesTmp[i], TextCodec.decodeBase64("dVoyd2c5am5LQkhLUHpzQUxVQzhaTUE0dHZTNXh6"));
     if (value.valid)
      list.add(value.value);
     else
      failed = true;
    }
    // If any single entry fails, the callback is not called at all, not even with the entries that
    // decrypted.
    if(!failed)
     listener.onCookiesLoaded(list);
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }

 private void writeCookies(List<String> list)
 {
  try
  {
   // A null or empty list leaves the previous cookies in place instead of clearing them.
   if(list != null && list.size() > 0)
   {
    StringBuilder cookiesTmp = new StringBuilder();
    for (int i = 0; i < list.size(); i++)
    {
     DecodedValue value = CryptoUtils.encryptDes(list.get(i), TextCodec.decodeBase64("dVoyd2c5am5LQkhLUHpzQUxVQzhaTUE0dHZTNXh6"));
     // Entries that fail to encrypt are left out of the stored string.
     if (value.valid)
     {
      if (i != 0)
       cookiesTmp.append(", ");
      cookiesTmp.append(value.value);
     }
    }

    cookies = cookiesTmp.toString();
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }

 public void clear()
 {
  this.cookies = null;
 }

 public boolean hasCookies()
 {
  return this.cookies != null && !this.cookies.equals("");
 }

 public void loadCookies(final FileListCallback listener)
 {
  queue.post(() -> readCookies(listener));
 }

 public void saveCookies(final List<String> list)
 {
  queue.post(() -> writeCookies(list));
 }
}
