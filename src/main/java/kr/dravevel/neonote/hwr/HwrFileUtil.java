/*
 * Lays out where handwriting-recognition files live on the device and fills them in. Per-page SVG
 * paths are built from the app root path, a fixed folder and a filename made from the page id.
 * prepareAnalyzerResource first creates the resource directory tree. Then, for each resource
 * group, it checks one to three marker files and, if any is missing, copies the whole matching
 * asset folder through copyAssets, which streams each entry with copyFile. makeSvgFromDocument
 * writes an SVG string into a folder and returns the file's canonical path.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import kr.dravevel.neonote.util.FileUtils;

public class HwrFileUtil {
	public static final String SVG_DIR = "hwr_svg"; 
	/**
	 * Filled with the page id, so page 42 becomes svg_page_42.svg.
	 */
	public static final String SVG_FILE_FORMAT = "svg_page_%d.svg";
	
	public static String getHwrSvgPath(Context context) {
		return FileUtils.getRootFilePath(context) + "/" + SVG_DIR;
	}
	
	public static File getHwrSvgFile(Context context, long page_id) {
		return new File(getHwrSvgFullPath(context, page_id));
	}
	
	/**
	 * For page_id 42 this yields the root file path followed by /hwr_svg/svg_page_42.svg; the
	 * folder may not exist yet.
	 */
	public static String getHwrSvgFullPath(Context context, long page_id) {
		return HwrFileUtil.getHwrSvgPath(context)+"/"+String.format(SVG_FILE_FORMAT,page_id);
	}
	
	public static void prepareAnalyzerResource(Context context) {
		// Directories are made before any copy because FileOutputStream does not create missing
		// parent folders.
		File confDir = new File( HwrCore.getResourceRootPath(context) + File.separator + "config" );
		if(!confDir.exists()) confDir.mkdirs();
		
		File analyzerDir = new File( HwrCore.getResourcePath(context) + File.separator + "analyzer" );
		if(!analyzerDir.exists()) analyzerDir.mkdirs();
		
		File mathDir = new File( HwrCore.getResourcePath(context) + File.separator + "math" );
		if(!mathDir.exists()) mathDir.mkdirs();

		File shapeDir = new File( HwrCore.getResourcePath(context) + File.separator + "shape" );
		if(!shapeDir.exists()) shapeDir.mkdirs();
		
		File langConfDir = new File( HwrCore.getResourceConfigPath(context,HwrCore.ResourceType.en_US) );
		if(!langConfDir.exists()) langConfDir.mkdirs();
		
		File langResDir = new File( HwrCore.getResourcePath(context,HwrCore.ResourceType.en_US) + File.separator + "resources"+ File.separator + "en_US" );
		if(!langResDir.exists()) langResDir.mkdirs();
		
		// Check asset files exist
		File test_conf01 = new File( HwrCore.getResourceRootPath(context) + File.separator + "config"+ File.separator + "diagram.conf" );
		File test_conf02 = new File( HwrCore.getResourceRootPath(context) + File.separator + "config"+ File.separator + "math.conf" );
		File test_conf03 = new File( HwrCore.getResourceRootPath(context) + File.separator + "config"+ File.separator + "raw-content.conf" );

		// A group is copied again in full if even one marker file is missing, and the copied files
		// overwrite existing files of the same name.
		if(!test_conf01.exists() || !test_conf02.exists() || !test_conf03.exists())
		{
			copyAssets(context,"conf_ink",confDir.getAbsolutePath());
		}
		
		File test_analyzer01 = new File( HwrCore.getResourcePath(context) + File.separator + "analyzer"+ File.separator + "ank-diagram.res" );
		File test_analyzer02 = new File( HwrCore.getResourcePath(context) + File.separator + "analyzer"+ File.separator + "ank-raw-content.res" );
		if(!test_analyzer01.exists() || !test_analyzer02.exists())
		{
			copyAssets(context,"resources/analyzer",analyzerDir.getAbsolutePath());
		}

		File test_math01 = new File( HwrCore.getResourcePath(context) + File.separator + "math"+ File.separator + "math-sk.res" );
		File test_math02 = new File( HwrCore.getResourcePath(context) + File.separator + "math"+ File.separator + "math-grm-standard.res" );
		if(!test_math01.exists() || !test_math02.exists())
		{
			copyAssets(context,"resources/math",mathDir.getAbsolutePath());
		}

		File test_shape01 = new File( HwrCore.getResourcePath(context) + File.separator + "shape"+ File.separator + "shk-diagram.res" );
		if(!test_shape01.exists())
		{
			copyAssets(context,"resources/shape",shapeDir.getAbsolutePath());
		}

		File test_lang_conf01 = new File( HwrCore.getResourcePath(context,HwrCore.ResourceType.en_US) + File.separator + "conf"+ File.separator + "en_US.conf" );
		if(!test_lang_conf01.exists())
		{
			copyAssets(context,"resources/en_US/config",langConfDir.getAbsolutePath());
		}

		File test_lang_res01 = new File( HwrCore.getResourcePath(context,HwrCore.ResourceType.en_US) + File.separator + "resources" + File.separator +"en_US"+ File.separator + "en_US-lk-text.res" );
		File test_lang_res02 = new File( HwrCore.getResourcePath(context,HwrCore.ResourceType.en_US) + File.separator + "resources" + File.separator + "en_US"+ File.separator + "en_US-ak-cur.res" );

		if(!test_lang_res01.exists() || !test_lang_res02.exists())
		{
			copyAssets(context,"resources/en_US/resources",langResDir.getAbsolutePath());
		}
		
	}
	
    /**
     * Copies each entry listed directly under the asset folder path into toPath, keeping its file
     * name. An entry that fails to open or write is logged, and the loop moves on to the next
     * entry. Both streams are closed in finally, and close errors are ignored.
     */
    private static void copyAssets(Context context,String path,String toPath) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
        	e.printStackTrace();
        }

        for (String filename : files) {

                InputStream in = null;
                OutputStream out = null;
                try {
                  in = assetManager.open(path + "/" + filename);
                  // toPath must already exist; prepareAnalyzerResource creates it before calling.
                  File outFile = new File(toPath, filename);
                  out = new FileOutputStream(outFile);
                  copyFile(in, out);
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }

        }
    }

    /**
     * Copies in chunks of at most 1024 bytes until read returns -1. It neither flushes nor closes
     * the streams, so the caller must close them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    
    /**
     * Returns null without touching the disk when svg is null or empty. mkdir creates only the
     * last folder of svgPath, so its parent must already exist. Any existing file at svgPath/path
     * is deleted and written anew.
     */
    public static String makeSvgFromDocument(String svgPath,String path, String svg) throws IOException {
    	
    	if(svg == null || svg.equals("")){
    		return null;
    	}
    	
    	File dir = new File(svgPath);
    	if(!dir.exists()){
    		dir.mkdir();
    	}
    	
    	File exchange_file = new File(svgPath+"/"+path);
    	if(exchange_file.exists()){
    		exchange_file.delete();
    	}
    	
    	String fileName = exchange_file.getCanonicalPath();
		// PrintWriter records write errors in its checkError flag instead of throwing, so only the
		// constructor's FileNotFoundException reaches the caller; the text is encoded with the
		// platform default charset.
		PrintWriter out = new PrintWriter(fileName);
		out.print(svg);
		out.close();
    	return fileName;
    }
    
}
