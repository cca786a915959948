/*
 * Ocean-based theme whose installDefaults does nothing unless a subclass overrides it.
 */
package com.syveza.ajaxswing.laf;

import javax.swing.plaf.metal.OceanTheme;

public class AjaxSwingTheme extends OceanTheme
{
    public void installDefaults()
    {
    }
}
