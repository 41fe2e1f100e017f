/*
 * When the activity is created, it maps two bundled assets read-only into memory: shaders.jet into
 * shaderpak_mem, then ouya.pak into datapak_mem, each in its own try block. The two loads are
 * independent, so if the first fails, its message is logged and shaderpak_mem stays null, but the
 * second still runs. The local descriptor variables are reused between the two blocks.
 */
package no.selnedor.taintedkeep_ouya;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import no.selnedor.cardboard.Example;

public class TaintedKeep_OUYA extends Example {
    private final static String TAG = "Tainted Keep OUYA";
    
    MappedByteBuffer shaderpak_mem = null;
    MappedByteBuffer datapak_mem = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FileInputStream      fis;
        FileChannel          MyFc;
        long                 startOffset;
        long                 declaredLength;
        
        try (AssetFileDescriptor afd = getAssets().openFd("shaders.jet")) {
           	fis            = afd.createInputStream();
           	MyFc           = fis.getChannel();
             	declaredLength = afd.getLength();
           	startOffset    = afd.getStartOffset();

           	// Mapping declaredLength bytes from startOffset of the package file selects only this
           	// asset's bytes, and the buffer stays usable after try-with-resources closes the
           	// descriptor.
           	shaderpak_mem    = MyFc.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);  
        }
        catch (Exception e) {
           	Log.d(TAG, e.getMessage());
        }        
        
        // The same steps as above, applied to the data pack; a failure here leaves only
        // datapak_mem null.
        try (AssetFileDescriptor afd = getAssets().openFd("ouya.pak")) {
           	fis            = afd.createInputStream();
           	MyFc           = fis.getChannel();
             	declaredLength = afd.getLength();
           	startOffset    = afd.getStartOffset();

           	datapak_mem    = MyFc.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);  
        }
        catch (Exception e) {
           	Log.d(TAG, e.getMessage());
        }        
    }
}
