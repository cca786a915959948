package com.syveza.ajaxswing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends HttpServlet to deliver files, sending script sources such as JSP as plain text
 */

public class PlainJSPServlet extends HttpServlet {
 
  public void service(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {
    // Dispatches by HTTP method to doGet/doPost; GET falls through to the same handling as POST.
    super.service(request,response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {
		doPost(request,response);
	}
	
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {

		// Requests without path info get an empty response, not an error.
		String requestPathInfo = request.getPathInfo();
		
		// fail early, if there is no Path Info
		if( requestPathInfo == null )
			return;

		// The path info (the path after the servlet's own mapping) is resolved to a file under the
		// web root.
		File jspFile = new File(getServletConfig().getServletContext().getRealPath(requestPathInfo) );
		// Canonical-path check keeps ../ segments and links from reaching files outside the web
		// application; its WEB-INF and META-INF are not sent, nor reached by the dispatch below.
		if( !isInsideContext(jspFile) || isProtected(jspFile) ) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		OutputStream os = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os);
		
		if( jspFile.exists() ) {
			MimetypesFileTypeMap mimetypeMap = new MimetypesFileTypeMap();
			String mimeType = mimetypeMap.getContentType(jspFile);
			
			// Script sources are sent as text so their source is shown instead of being executed
			// or downloaded.
			if( requestPathInfo.endsWith(".jsp") ) {
				mimeType = "text/plain";
			}
			if( requestPathInfo.endsWith(".php") ) {
				mimeType = "text/plain";
			}
			if( requestPathInfo.endsWith(".asp") ) {
				mimeType = "text/plain";
			}
			if( requestPathInfo.endsWith(".aspx") ) {
				mimeType = "text/plain";
			}
			if( requestPathInfo.endsWith(".pdf") ) {
				mimeType = "application/pdf";
			}
			// PNG files are handed to the container's "default" servlet; nothing has been written
			// to the response yet at this point.
			if( requestPathInfo.endsWith(".png")) {
				RequestDispatcher rd = getServletContext().getNamedDispatcher("default");
				rd.forward(request, response);
				return;
			}

			
			response.setContentType(mimeType);
			
			BufferedInputStream bis = null;
			
			try {
				if (jspFile.exists() && !jspFile.isDirectory()) {
				    InputStream is = new FileInputStream(jspFile);
				    bis = new BufferedInputStream(is);
				    
				    // available() is used as the end test, which reads one byte at a time while
				    // the buffer reports data.
				    while(bis.available() > 0) {
				    	bos.write(bis.read());
				    }
				    
				    bos.flush();
				} else {
					response.setContentType("text/plain");
				}
			} finally {
				if (bis != null) {
					bis.close();
				}
			}			
		} else {
			// Paths with no matching file are forwarded inside the application using the path
			// info.
			getServletContext().getRequestDispatcher(requestPathInfo).forward(request, response);
		}
		
	}	

	private boolean isProtected(File file) throws IOException {
		String root = getServletContext().getRealPath("/");
		if( root == null ) {
			return false;
		}
		// the path below the web root, e.g. "/WEB-INF/web.xml/"
		String path = file.getCanonicalPath().substring(new File(root).getCanonicalPath().length())
				.replace(File.separatorChar, '/').toUpperCase() + "/";
		return path.startsWith("/WEB-INF/") || path.startsWith("/META-INF/");
	}

	private boolean isInsideContext(File file) throws IOException {
		String root = getServletContext().getRealPath("/");
		// When the context is not on a file system (for example, unpacked from an archive), no
		// containment check is possible and the file is allowed.
		if( root == null ) {
			return true;
		}
		String base = new File(root).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as /app2 from matching a root of /app.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
