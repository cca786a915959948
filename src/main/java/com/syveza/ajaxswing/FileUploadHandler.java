package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.servlet.AppDesc;
import com.syveza.core.TraceMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Reads multipart (file upload) posts with the servlet 3.1 Part API. The file sent as upload_file
 * is saved in a new numbered folder of the upload folder, under the name the browser gave, and
 * its path is passed on as the parameter upload.localFile; the other fields become parameters
 * as in a url-encoded post.
 */
public class FileUploadHandler {

	/** Request attribute through which Jetty takes the multipart configuration. */
	public static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

	public static final String UPLOAD_FIELD = "upload_file";
	public static final String LOCAL_FILE_PARAM = "upload.localFile";

	/** Parts larger than this are buffered on disk while the request is read. */
	protected static final int FILE_SIZE_THRESHOLD = 1024 * 1024;

	protected String uploadDir;

	/**
	 * @param uploadDir folder for uploads when the application sets no router.uploadDir
	 */
	public FileUploadHandler(String uploadDir) {
		this.uploadDir = uploadDir;
	}

	public boolean isMultipartContent(HttpServletRequest request) {
		String contentType = request.getContentType();
		return contentType != null && contentType.toLowerCase().startsWith("multipart/");
	}

	/**
	 * Fills the request data from a multipart post and saves the uploaded file. Without a file
	 * chosen (the upload was cancelled), upload.localFile is empty.
	 */
	public void handleUpload(AppDesc appDesc, HttpServletRequest request, HttpRequestData data) throws Exception {
		File dir = new File(getUploadDir(appDesc));
		// mkdirs returns false for an existing folder, so that case is checked first.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create the upload folder " + dir);

		// Jetty reads the multipart settings from this attribute, so it must be set before
		// getParts(). The -1 values set no size limit, and an existing setting is left as it is.
		if (request.getAttribute(JETTY_MULTIPART_CONFIG) == null)
			request.setAttribute(JETTY_MULTIPART_CONFIG,
					new MultipartConfigElement(dir.getCanonicalPath(), -1, -1, FILE_SIZE_THRESHOLD));

		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		HashMap params = new HashMap();
		Collection<Part> parts = request.getParts();
		try {
			for (Part part : parts) {
				String name = part.getName();
				// Parts without a submitted file name are plain fields. File parts other than
				// upload_file are ignored.
				if (part.getSubmittedFileName() == null) {
					List<String> values = fields.get(name);
					if (values == null) {
						values = new ArrayList<String>();
						fields.put(name, values);
					}
					values.add(readText(part));
				} else if (UPLOAD_FIELD.equals(name)) {
					String fileName = getBaseName(part.getSubmittedFileName());
					String localFile = "";
					if (fileName.length() != 0) {
						// Each file gets its own new folder, so two uploads with the same name do
						// not collide. Files.copy fails if the target already exists.
						File file = new File(createFolder(dir), fileName);
						InputStream in = part.getInputStream();
						try {
							Files.copy(in, file.toPath());
						} finally {
							in.close();
						}
						localFile = file.getCanonicalPath();
						TraceMgr.trace(this, "Saved uploaded file " + localFile + ", size = " + part.getSize(), 4);
					}
					// This is set even when empty, so a cancelled upload still passes the
					// parameter.
					params.put(LOCAL_FILE_PARAM, localFile);
				}
			}
		} finally {
			// Parts are deleted even when reading fails, so disk buffers for parts over 1 MB are
			// not left behind. A failed delete is only logged, so the other parts are still
			// deleted.
			for (Part part : parts) {
				try {
					part.delete();
				} catch (IOException x) {
					TraceMgr.trace(this, "Failed to delete the temporary file of part " + part.getName(), x, TraceMgr.DEFAULT_WARNING_LEVEL);
				}
			}
		}

		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			String name = field.getKey();
			List<String> values = field.getValue();
			if (name.equals("__Action")) {
				if (values.get(0).length() != 0)
					data.setAction(values.get(0));
			} else if (name.startsWith("_List_") || name.endsWith("[]") || values.size() > 1) {
				params.put(name, values.toArray(new String[values.size()]));
			} else {
				params.put(name, values.get(0));
			}
			if (TraceMgr.getCutoffLevel() >= 6)
				TraceMgr.trace(this, " param = " + name + ", value = " + values, 6);
		}
		data.setParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		Enumeration names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if ("Accept-Language".equalsIgnoreCase(name))
				headers.put(name.toLowerCase(), request.getHeader(name));
		}
		data.setHeaders(headers);
	}

	/**
	 * The application's router.uploadDir, else its temp folder, else the folder given at creation.
	 */
	protected String getUploadDir(AppDesc appDesc) {
		String dir = null;
		if (appDesc != null)
			dir = appDesc.getProps().getProperty("router.uploadDir", appDesc.getTempDirPath());
		return dir != null ? dir : uploadDir;
	}

	protected static String readText(Part part) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = part.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return new String(out.toByteArray(), getCharset(part.getContentType()));
	}

	/** The charset of a part's content type; UTF-8 if none is named. */
	protected static Charset getCharset(String contentType) {
		if (contentType != null) {
			int i = contentType.toLowerCase().indexOf("charset=");
			if (i != -1) {
				// For example, text/plain; charset="ISO-8859-1"; x=y gives ISO-8859-1.
				String name = contentType.substring(i + "charset=".length()).split(";")[0].trim().replace("\"", "");
				try {
					return Charset.forName(name);
				} catch (Exception x) {
					TraceMgr.trace(FileUploadHandler.class, "Unknown charset " + name + ", using UTF-8", TraceMgr.DEFAULT_WARNING_LEVEL);
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	/** The file name without any folder the browser sent with it. */
	protected static String getBaseName(String submittedName) {
		// Both separators are checked, since browsers may send "C:\docs\a.txt" or "docs/a.txt",
		// and both give "a.txt". With neither present, Math.max gives -1 and the whole name is
		// kept.
		String name = submittedName.substring(Math.max(submittedName.lastIndexOf('/'), submittedName.lastIndexOf('\\')) + 1).trim();
		// "." or ".." would name a folder rather than a file, so they count as no file.
		if (name.equals(".") || name.equals(".."))
			return "";
		return name;
	}

	/** A new folder, named by a number, for one uploaded file. */
	protected static synchronized File createFolder(File dir) throws IOException {
		// Numbering starts at the current milliseconds and counts up past existing folders, so two
		// calls in the same millisecond get consecutive numbers.
		long number = System.currentTimeMillis();
		File folder;
		do {
			folder = new File(dir, String.valueOf(number++));
		} while (folder.exists());
		if (!folder.mkdirs())
			throw new IOException("Cannot create the upload folder " + folder);
		return folder;
	}
}
