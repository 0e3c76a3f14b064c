/*
 * Lists the glyphs of an icon font for the Iconify library, each constant pairing one character
 * code in the font with a key built from the constant's name.
 */
package ie.velvinor.jalmeria.fonts;

import com.joanzapata.iconify.Icon;

public enum IcoMoonIcons implements Icon {
    icm_donate('d'),
    icm_message_centre('m'),
    icm_sail_plan('s'),
    icm_cloud('w'),
    icm_emergency('e'),
    icm_explorer('x'),
    icm_pencil('p'),
    icm_track_only('t'),
    icm_about('f'),
    icm_safety('4'),
    icm_help('h'),
    icm_bin('b'),
    icm_check_off('3'),
    icm_check_on('o'),
    icm_arrow('2'),
    icm_menu('1'),
    icm_nearby_info('n'),
    icm_profile('5'),
    icm_home('6'),
    icm_signout('8'),
    icm_checklist('7'),
    icm_close('c'),
    icm_chevron('v'),
    icm_chevron_on('r');

    char character;

    private IcoMoonIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        // Underscores become hyphens, so icm_sail_plan gives the key icm-sail-plan.
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
