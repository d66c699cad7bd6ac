/*
 * Checks every raw resource id in IDS against the app's resources. Its type must match the one
 * typeOf derives from the id, looking its name up again must give back the same id, and the
 * resource of that type must load. A final check builds Russian and English contexts with
 * inLanguage and requires one string to differ between them. Unlike the other tests it does not
 * use LazyApplication and takes the application straight from RuntimeEnvironment.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The numeric resource ids of the code resolve to resources of their type; two languages. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    // Every id the code names (shared/gaps/resource-ids.txt) but 0x7f030073 and 0x7f12033a, which
    // went with the copied library code.
    static final int[] IDS = {
            0x7f050019, 0x7f05001c, 0x7f050037, 0x7f0502fb, 0x7f05030e, 0x7f05030f, 0x7f050316, 0x7f050317,
            0x7f050318, 0x7f070087, 0x7f070088, 0x7f070091, 0x7f070092, 0x7f070095, 0x7f070097, 0x7f07009b,
            0x7f0700a0, 0x7f0700aa, 0x7f0700ad, 0x7f0700ff, 0x7f070105, 0x7f080002, 0x7f080003, 0x7f080004,
            0x7f090046, 0x7f09005b, 0x7f09005c, 0x7f09005d, 0x7f09005f, 0x7f0900a0, 0x7f0900c4, 0x7f0900c5,
            0x7f09016c, 0x7f0901b6, 0x7f0901b7, 0x7f0901b8, 0x7f0901b9, 0x7f0901ba, 0x7f0901bb, 0x7f0901e3,
            0x7f0c001d, 0x7f0c0071, 0x7f100001, 0x7f100002, 0x7f11001d, 0x7f11001f, 0x7f110020, 0x7f110021,
            0x7f110022, 0x7f110023, 0x7f110025, 0x7f110026, 0x7f110027, 0x7f110028, 0x7f110029, 0x7f11002a,
            0x7f110033, 0x7f110034, 0x7f110037, 0x7f110038, 0x7f110039, 0x7f11003a, 0x7f11003b, 0x7f11003c,
            0x7f11003d, 0x7f11003e, 0x7f11003f, 0x7f110040, 0x7f110042, 0x7f110043, 0x7f11004d, 0x7f110059,
            0x7f11005a, 0x7f110061, 0x7f110062, 0x7f110063, 0x7f110066, 0x7f11006c, 0x7f11006d, 0x7f11006f,
            0x7f110075, 0x7f110078, 0x7f110079, 0x7f11007b, 0x7f11007d, 0x7f11008c, 0x7f11008d, 0x7f11008e,
            0x7f1100f9, 0x7f1100fb, 0x7f1100fc, 0x7f1100fd, 0x7f1100fe, 0x7f1100ff, 0x7f110103, 0x7f110104,
            0x7f110105, 0x7f11010a, 0x7f11010d, 0x7f11010e, 0x7f11010f, 0x7f110110, 0x7f110113, 0x7f110117,
            0x7f110118, 0x7f110119, 0x7f11011b, 0x7f11011c, 0x7f11011f, 0x7f110121, 0x7f110123, 0x7f110134,
            0x7f110135, 0x7f110136, 0x7f11013c, 0x7f110140, 0x7f110144, 0x7f11014d, 0x7f11014e, 0x7f110150,
            0x7f110158, 0x7f110159, 0x7f11015e, 0x7f11015f, 0x7f110160, 0x7f110161, 0x7f110167, 0x7f11016a,
            0x7f110174, 0x7f110175, 0x7f110176, 0x7f110178, 0x7f110179, 0x7f11017a, 0x7f11017b, 0x7f11017d,
            0x7f11017e, 0x7f110180, 0x7f110181, 0x7f110183, 0x7f11018b, 0x7f11018e,
    };

    @Test
    public void everyIdResolvesToItsTypeAndStringsFollowTheLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        for (int id : IDS) {
            String type = typeOf(id);
            // The failure message for each id, such as "7f110022 string", names the id in hex and
            // the type it was expected to have.
            String name = Integer.toHexString(id) + " " + type;
            assertEquals(name, type, res.getResourceTypeName(id));
            // Going through the entry name and package back to an id shows the number is the id
            // the resource has now, not merely one of the same type.
            assertEquals(name, id, res.getIdentifier(res.getResourceEntryName(id), type, res.getResourcePackageName(id)));
            // Each type is loaded its own way: plurals with quantity 2, and colours only fetched,
            // since getColor throws for a missing one. Ids of type id get no load at all.
            switch (type) {
                case "string": assertFalse(name, res.getString(id).isEmpty()); break;
                case "plurals": assertFalse(name, res.getQuantityString(id, 2, 2).isEmpty()); break;
                case "color": res.getColor(id, null); break;
                case "drawable": assertNotNull(name, res.getDrawable(id, null)); break;
                case "font": assertNotNull(name, ResourcesCompat.getFont(context, id)); break;
                case "layout": assertNotNull(name, res.getLayout(id)); break;
                default: break;
            }
        }
        // A string that reads the same in both languages fails here, so this one needs its own
        // Russian text.
        assertNotEquals(inLanguage(context, "ru").getString(2131820906), inLanguage(context, "en").getString(2131820906));
    }

    static String typeOf(int id) {
        // Takes bits 16 to 23 of the id: for 0x7f110022, shifting gives 0x7f11 and masking gives
        // 0x11, so "string". Any other type byte throws an AssertionError carrying the hex id,
        // which fails the test for an id of an unlisted type.
        switch ((id >> 16) & 0xff) {
            case 0x05: return "color";
            case 0x07: return "drawable";
            case 0x08: return "font";
            case 0x09: return "id";
            case 0x0c: return "layout";
            case 0x10: return "plurals";
            case 0x11: return "string";
            default: throw new AssertionError(Integer.toHexString(id));
        }
    }

    static Context inLanguage(Context context, String language) {
        // The configuration is copied so the application context keeps its own locale; the
        // returned context reads resources in the given language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
