// Stand-in for the webr page framework: the files of the current multipart request, parsed with commons-fileupload
// (bean "FileUploadRequestProcessor" sets the size limit).
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import webr.framework.controller.BaseApplication;

public class FileUploadRequestProcessor {
  private static final String REQUEST_ATTRIBUTE = FileUploadRequestProcessor.class.getName();

  private volatile long fileSizeMax = -1;

  public void setFileSizeMax(long fileSizeMax) {
    this.fileSizeMax = fileSizeMax;
  }

  public long getFileSizeMax() {
    return fileSizeMax;
  }

  @SuppressWarnings("unchecked")
  public static Iterable<FileItem> getFileItems() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null || !ServletFileUpload.isMultipartContent(request)) {
      return Collections.emptyList();
    }
    List<FileItem> items = (List<FileItem>) request.getAttribute(REQUEST_ATTRIBUTE);
    if (items == null) {
      ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
      FileUploadRequestProcessor processor = (FileUploadRequestProcessor) ServiceLocator.getOptionalBean("FileUploadRequestProcessor");
      if (processor != null) {
        upload.setFileSizeMax(processor.getFileSizeMax());
      }
      try {
        items = new ArrayList<FileItem>();
        for (FileItem item : upload.parseRequest(request)) {
          if (!item.isFormField()) {
            items.add(item);
          }
        }
      } catch (FileUploadException e) {
        throw new IllegalArgumentException("Can't read the uploaded files: " + e.getMessage(), e);
      }
      request.setAttribute(REQUEST_ATTRIBUTE, items);
    }
    return items;
  }
}
