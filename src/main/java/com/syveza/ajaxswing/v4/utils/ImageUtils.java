/*
 * Turns AWT images into URLs a browser page can load, and crops images before they are drawn.
 * getImageUrl first asks the toolkit for a source path, copying jar entries and local files under
 * the webapp's theme docs images folder. Images with only pixels are written out by the snapshot
 * renderer and served from the temp folder. Volatile and AjaxSwing images are reduced to a
 * buffered image and resolved by recursion. Resolved URLs are kept in static weak maps shared by
 * every instance: one keyed by image, one keyed by a pixel hash so images with the same hash reuse
 * one file.
 */
package com.syveza.ajaxswing.v4.utils;

import com.syveza.ajaxswing.gui.AjaxSwingImage;
import com.syveza.ajaxswing.gui.AjaxSwingToolkit;
import com.syveza.ajaxswing.gui.AjaxSwingVolatileImage;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.render.SnapshotRenderer;
import com.syveza.core.TraceMgr;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

public class ImageUtils {
	
	/**
	 * Maps an image to its resolved URL; weak keys let an entry go once its image is no longer
	 * reachable.
	 */
	static WeakHashMap<Image, String> imageUrls = new WeakHashMap<Image, String>();
	/**
	 * Maps a pixel-hash key from calcImageHashCode to the URL of the file generated for those
	 * pixels.
	 */
	static WeakHashMap<Object,String> rasterUrls = new WeakHashMap<Object, String>();

	/**
	 * Returns false when any cached image URL contains the name as a substring, so a file still
	 * referenced stays on disk; an empty cache gives true.
	 */
	public static boolean canDelete(String fileName) {
		Iterator<String> i = imageUrls.values().iterator();
		while (i.hasNext()) {
			if (i.next().contains(fileName))
				return false;
		}
		return true;
	}

    /**
     * Copies through a 4096-byte buffer (1024 << 2) until read returns -1 and returns the byte
     * total; neither stream is closed here.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
	    byte[] buffer = new byte[1024 << 2];
	    long count = 0;
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	        output.write(buffer, 0, n);
	        count += n;
	    }
	    return count;
	}

	/**
	 * The nested finally blocks close the output and then the input, even when opening the file or
	 * copying fails.
	 */
	public static void copyURLToFile(URL source, File destination) throws IOException { 
	    InputStream input = source.openStream();
	    try {
	        FileOutputStream output = new FileOutputStream(destination);
	        try {
	            copy(input, output);
	        } finally {
	            output.close();
	        }
	    } finally {
	        input.close();
	    }
	}


	/**
	 * Supplies the client agent, theme name and URL helpers, so every instance method needs it
	 * non-null.
	 */
	private HTMLPage page = null;

	
	public ImageUtils(HTMLPage page) {
		this.page = page;
	}

	
/**
 * Cuts out the region from sx1,sy1 to sx2,sy2 only when its width or height differs from the
 * image's by more than 2 pixels. A 100x50 image with region 0,0,99,49 stays whole, while 0,0,50,50
 * yields a 50x50 subimage that shares the parent's pixels. Images that are not buffered come back
 * unchanged, and so does every image when the app name is swingset2.
 */
public Image getImagePart(Image img, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
	if ("swingset2".equals(page.getClientAgent().getAppName()))
		return img;
	if (img instanceof AjaxSwingVolatileImage)
		img = ((AjaxSwingVolatileImage) img).getSnapshot();

	if (img instanceof AjaxSwingImage) {
		img = ((AjaxSwingImage) img).getBufferedImage();
	}

	if (img instanceof BufferedImage) {

		int w = sx2 - sx1;
		int h = sy2 - sy1;
		if (Math.abs(w - img.getWidth(observer)) > 2 || Math.abs(h - img.getHeight(observer)) > 2) {
			img = ((BufferedImage) img).getSubimage(sx1, sy1, (sx2 - sx1), (sy2 - sy1));
		}
	}
	return img;
}
public String getImageUrl(Image image, boolean keepUntilRestart) {
    // A cached URL returns at once, so the file extraction and copying below run once per image
    // while it stays cached; a volatile image is looked up by its current contents instead.
    String url = image instanceof AjaxSwingVolatileImage ? null : imageUrls.get(image);
    if (url != null)
        return url;
	if (url == null) {
		url = AjaxSwingToolkit.getImageUrl(image);
	}
	if (url == null) {
		url = AjaxSwingToolkit.getImageFileName(image);
	}
			
	if (url != null && !url.startsWith("http://")) {
		if (url.startsWith("jar:file:/")) {
			extractImage(url);
		} else {
			// is file?
			try {
				File file = new File(url);
				if (file.exists()){
					// Keeps only the file's own name, and never overwrites a copy that already
					// exists.
					String dest = page.getClientAgent().getInitData().getWebappRealPath()+File.separatorChar+page.getThemeName()+"_docs"+File.separator+"images";
					File destination = new File(dest, file.getName());
					if (!destination.exists()){
						destination.createNewFile();
						try (FileInputStream in = new FileInputStream(file);
								FileOutputStream out = new FileOutputStream(destination)) {
							copy(in, out);
						}
					}
				}
			} catch (Exception ex){
				TraceMgr.trace("WARN: Failed to extract image", ex);
			}
		}
		// Paths under the temp dir map to temp file URLs, and all others map to the theme docs URL
		// plus the cleaned path.
		String cleanupImageUrl = page.cleanupImageUrl(url);
		if (url.startsWith(page.getClientAgent().getInitData().getTempDirPath())) {
			// temp file URLs take the name without the /images/ prefix
			if (cleanupImageUrl.startsWith("/images/"))
				cleanupImageUrl = cleanupImageUrl.substring("/images/".length());
			url = page.getTempFileURL(cleanupImageUrl);
			imageUrls.put(image, url);
		} else {
            url = page.getThemeDocsURL() + cleanupImageUrl;
            imageUrls.put(image, url);
		}
	}
	// With no toolkit path, the pixels are hashed and a hit reuses that file. A null key, from a
	// buffer that is neither int nor byte, writes a new file on each uncached call.
	if (url == null && image instanceof BufferedImage) {
	    Integer key = calcImageHashCode((BufferedImage) image);
	    
	    if (key != null) {
    	    url = rasterUrls.get(key);
    	    if (url != null)
    	        return url;
	    }
        SnapshotRenderer r = SnapshotRenderer.getInstance();
        String fileName = r.generateIconImageFile(page, (BufferedImage) image, keepUntilRestart);
        url=page.getDocsURL()+"/temp/"+fileName;
        if (key != null)
            rasterUrls.put(key, url);
        imageUrls.put(image, url);
    }
	if (url == null && image instanceof AjaxSwingImage) {
		url = getImageUrl((( AjaxSwingImage)image).getBufferedImage(), false);
		imageUrls.put(image, url);
	}
	if (url == null && image instanceof AjaxSwingVolatileImage) {
		AjaxSwingVolatileImage img = (AjaxSwingVolatileImage)image;
		BufferedImage bi = img.getSnapshot();
		url = getImageUrl(bi, false);
		imageUrls.put(image, url);
	}
	// A still unresolved image with no positive width or height yields null.
	if (url == null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
		// An image made from bytes or a producer (an icon of JOptionPane) has no source: its
		// pixels are written as an AjaxSwingImage's.
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(image, 0, 0, null);
		url = getImageUrl(new AjaxSwingImage(bi), keepUntilRestart);
		imageUrls.put(image, url);
	}
	return url;

}

/**
 * Sums Arrays.hashCode over every bank of an int or byte data buffer, letting the sum wrap on
 * overflow; any other buffer type gives null.
 */
private Integer calcImageHashCode(BufferedImage image) {
    // a sub-image shares its parent's buffer: its own pixels make the key
    if (image.getRaster().getParent() != null)
        return Arrays.hashCode(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
    DataBuffer buffer = image.getRaster().getDataBuffer();
    if (buffer instanceof DataBufferInt) {
        DataBufferInt data = (DataBufferInt)buffer;
        Integer newHash = 0;
        for (int i=0; i<data.getNumBanks(); i++) {
            newHash += Arrays.hashCode(data.getData(i));
        }
        return newHash;
        }
    if (buffer instanceof DataBufferByte) {
        DataBufferByte data = (DataBufferByte)buffer;
        Integer newHash = 0;
        for (int i=0; i<data.getNumBanks(); i++) {
            newHash += Arrays.hashCode(data.getData(i));
        }
        return newHash;
    }
    return null;
}
/**
 * Keeps the entry's path inside the jar, so jar:file:/app/x.jar!/icons/a.png lands at
 * <webapp>/<theme>_docs/images/icons/a.png. Failures are traced, not thrown.
 */
private void extractImage(String url) {
	try {
	    //Unzip image from JAR
        URL u = new URL(url);
        String fileName = u.getFile();
        // Adding 5 skips the five characters of ".jar!" and keeps the slash that follows.
        fileName = fileName.substring(fileName.lastIndexOf(".jar!")+5);
        fileName=page.getClientAgent().getInitData().getWebappRealPath()+File.separatorChar+page.getThemeName()+"_docs"+File.separator+"images"+fileName; 
        File destination = new File(fileName);
        if (!destination.exists()) {
        	destination.getParentFile().mkdirs();
    		destination.createNewFile();
    		try {
    			copyURLToFile(u,destination);
    		} catch (IOException ex) {
    			// a partial copy is not kept, so that the next request copies again
    			destination.delete();
    			throw ex;
    		}
        }
	} catch (Exception ex) {
		TraceMgr.trace("WARN: Failed to extract image from jar",ex);
	}
}


}
