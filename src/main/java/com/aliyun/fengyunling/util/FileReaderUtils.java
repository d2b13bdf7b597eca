/*
 * Reads and writes small text files in the app's private storage, logging failures instead of
 * throwing them. read returns null on any error.
 */
package com.aliyun.fengyunling.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileReaderUtils {

	public static String read(Context context,String fileName){
        String readStr = null;
        // Only one read call is made into 256 bytes, so longer contents are cut off. Bytes are
        // decoded with the platform default charset, matching write's getBytes.
        byte[] byteBuffer = new byte[256];

        BufferedInputStream bis = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            bis = new BufferedInputStream(fis);
            // An empty file makes read return -1. The String constructor then throws, and the
            // catch turns that into a null result.
            int size = bis.read(byteBuffer);
            readStr = new String(byteBuffer, 0, size);
        }catch (Exception e){
            Log.e("FileReaderUtils","Read "+fileName+" Error",e);
        }finally {
            if(bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e("FileReaderUtils","Bis close  "+fileName+" Error",e);
                }
            }
        }
        return readStr;
    }

    public static void write(Context context,String fileName,String data){
        BufferedOutputStream bos = null;
        try {
            // MODE_PRIVATE replaces any existing contents rather than appending to them.
            FileOutputStream fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            bos.write(data.getBytes());
            bos.flush();
        }catch (Exception e){
            Log.e("FileReaderUtils","Write "+fileName+" with data "+data+" Error",e);
        }finally {
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e("FileReaderUtils","Bos close  "+fileName+" Error",e);
                }
            }
        }

    }

}
