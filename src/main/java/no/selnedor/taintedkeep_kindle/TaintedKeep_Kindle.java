/*
 * Maps the bundled asset kindle.pak read-only into memory when the activity is created, keeping it
 * in datapak_mem; if anything fails, the exception message is logged and datapak_mem stays null.
 */
package no.selnedor.taintedkeep_kindle;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import no.selnedor.cardboard.Example;

public class TaintedKeep_Kindle extends Example {
    private final static String TAG = "Tainted Keep Kindle";
   
    MappedByteBuffer datapak_mem = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FileInputStream      fis;
        FileChannel          MyFc;
        long                 startOffset;
        long                 declaredLength;
        
        try (AssetFileDescriptor afd = getAssets().openFd("kindle.pak")) {
        	fis            = afd.createInputStream();
        	MyFc           = fis.getChannel();
          	declaredLength = afd.getLength();
        	startOffset    = afd.getStartOffset();

        	// The asset lies inside the package file at startOffset, so mapping declaredLength
        	// bytes from there covers only this asset; the mapping stays valid after the
        	// descriptor is closed.
        	datapak_mem    = MyFc.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);  
        }
        catch (Exception e) {
        	Log.d(TAG, e.getMessage());
        }           
    }
}
