package ie.velvinor.jalmeria.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Registers the IcoMoon icon font with Iconify, so "{icm-...}" keys and IcoMoonIcons draw its
 * glyphs.
 */
public class IcoMoonModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/icomoon.ttf";
    }

    @Override
    public Icon[] characters() {
        return IcoMoonIcons.values();
    }
}
