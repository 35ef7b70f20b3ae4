/*
 * Loads bitmaps from app assets or the scenario database and scales them to a target size, by a
 * fixed factor, or by the inverse of a shared CoordTransformation's scale. The lazily created
 * singleton holds that optional transformation, which callers set before loadScaledToCoords. Each
 * asset loader returns null when GlobalPreferences has no Resources and closes its stream in
 * finally. The fitted loaders recycle the decoded original whenever a new bitmap was produced.
 */
package com.solrodex.smap.scenario.novels.core;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class NovelsBitmapFactory {
	private static NovelsBitmapFactory instance = null;
	private CoordTransformation coordTransformation = null;
	private NovelsBitmapFactory() {

	}
	public static NovelsBitmapFactory getInstance() {
		if (instance == null) {
			instance = new NovelsBitmapFactory();
		}
		return instance;
	}

	/**
	 * Same result as loadScreenFitted.
	 */
	public Bitmap loadBitmap(String path) {
		Bitmap ret = loadScreenFitted(path);
		return ret;
	}

	public Bitmap loadBitmapScaled(String path, float scale) {
		Bitmap ret = loadScaled(path, scale);
		return ret;
	}

	public Bitmap loadBitmapFit(String path, float w, float h)
	{
		Bitmap ret = null;
		Bitmap bitmap = null;
		Resources res = GlobalPreferences.getInstance().getResources();
		AssetManager assets = null;
		if (res!=null) {
			assets = res.getAssets();
		} else {
			return null;
		}
		InputStream in = null;

		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
			in = assets.open(path);                                
            bitmap = BitmapFactory.decodeStream(in, null, options);
			Matrix mat = new Matrix(); 			
			float w_scale = w/bitmap.getWidth();
			float h_scale = h/bitmap.getHeight();
			// Uses the smaller of the two ratios so the whole image fits inside w by h: 1000x500
			// into 400x400 gives ratios 0.4 and 0.8, so 0.4 and a 400x200 result.
			if (w_scale>h_scale) {
	            mat.postScale(h_scale, h_scale);			
			}
			else {
	            mat.postScale(w_scale, w_scale);			
			}
			ret = FileUtils.createBitmapSafely(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);  
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Recycles the decoded original unless createBitmapSafely returned that same object.
			// On an IOException from open, nothing was decoded and null is returned.
			if (null != bitmap && bitmap != ret) {
				bitmap.recycle();
			}
			System.gc();
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		return ret;
	}

	public CoordTransformation getCoordTransformation()
	{
	    return coordTransformation;
	}
	
	public ArrayList<Object> loadDatabaseImage(String path, boolean flip, boolean fit) {
		// Delegates to the current DatabaseScenarioManager, so one of its init methods must have
		// opened a database first.
		return DatabaseScenarioManager.getInstance().loadFittedImage(path, flip, fit);
	}

	public void setCoordTransformation(CoordTransformation coordTransformation)
	{
	    this.coordTransformation = coordTransformation;
	}
	
    public Bitmap loadScaledToCoords(String path)
    {
        Resources res = GlobalPreferences.getInstance().getResources();
        Bitmap bitmap = null;
        if (res==null)
            return null;
        AssetManager assets = res.getAssets();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            in = assets.open(path);                                
            bitmap = BitmapFactory.decodeStream(in, null, options);
            
            float scale = 1.0f;
            // Without a transformation the image keeps its size. With one whose computeScale is 2,
            // the image is halved, matching how CoordTransformation shrinks source coordinates
            // onto the screen.
            if (getCoordTransformation() != null)
            {
                scale = 1.0f / getCoordTransformation().computeScale();
            }
            
            bitmap = Bitmap.createScaledBitmap(bitmap,
                (int)(bitmap.getWidth() * scale),
                (int)(bitmap.getHeight() * scale),
                true);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (in!=null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }       
        return bitmap;
    }

	public Bitmap loadScaled(String path, float scale)
	{
		Resources res = GlobalPreferences.getInstance().getResources();
		Bitmap bitmap = null;
		if (res==null)
			return null;
		AssetManager assets = res.getAssets();
		InputStream in = null;
		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
			in = assets.open(path);                                
            bitmap = BitmapFactory.decodeStream(in, null, options);
            // Scales both sides by the same factor with filtering; an IOException while opening
            // leaves null as the result.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}   	
		return bitmap;
	}
	
	public Bitmap loadScreenFitted(String path)
	{
		Bitmap ret = null;
		Bitmap origBitmap = null;
		GlobalPreferences pref= GlobalPreferences.getInstance();
		Resources res = pref.getResources();
		AssetManager assets = null;
		if (res!=null) {
			assets = res.getAssets();
		} else {
			return null;
		}
		InputStream in = null;

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
			in = assets.open(path);                                
            origBitmap = BitmapFactory.decodeStream(in, null, options);
			Matrix mat = new Matrix(); 			
			// Fits inside a target whose width is pref.getEndScenarioCount() and height is
			// pref.getStillCount(), keeping the whole image visible, unlike loadFittedImage, which
			// covers the target and crops.
			float w_scale = (float)pref.getEndScenarioCount()/origBitmap.getWidth();
			float h_scale = (float)pref.getStillCount()/origBitmap.getHeight();
			if (w_scale>h_scale) {
	            mat.postScale(h_scale, h_scale);			
			}
			else {
	            mat.postScale(w_scale, w_scale);			
			}
    
			ret = FileUtils.createBitmapSafely(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), mat, true);
		}             
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != origBitmap && origBitmap != ret) {
				origBitmap.recycle();
			}
			System.gc();
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		return ret;
	}


}
