package com.syveza.ajaxswing.support.validation;

import java.util.HashMap;

/**
 * Single-method contract that exposes named parameters as a String-to-Object HashMap.
 */
public interface AjaxSwingDocumentValidator {
  public HashMap<String, Object> getParams();
}
