/*
 * Walks every nested class of token.core.R except styleable and looks up each field's name in the
 * running program's resources. For each name that is found, it checks that the id equals both the
 * token.core.R field and the field of the same name in token.cidway.R.
 */
package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each resource the table defines has the id that its field holds in both committed R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void definedResourcesKeepTheIdsOfBothRClasses() throws Exception {
        Resources resources = TestHost.context().getResources();
        String pkg = TestHost.context().getPackageName();
        int defined = 0;
        for (Class<?> type : token.core.R.class.getClasses()) {
            // styleable holds attribute arrays and indexes rather than resource ids, so
            // getIdentifier has nothing to match them against.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            Class<?> cidwayType = Class.forName("token.cidway.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                int id = resources.getIdentifier(field.getName(), type.getSimpleName(), pkg);
                // getIdentifier returns 0 for a name the resources lack, and such fields are
                // skipped rather than failed.
                if (id != 0) {
                    defined++;
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                    assertEquals(type.getSimpleName() + "/" + field.getName(), cidwayType.getField(field.getName()).getInt(null), id);
                }
            }
        }
        // The count guards against a lookup that finds nothing, which would let every check above
        // pass without testing anything.
        assertTrue("resources found: " + defined, defined > 150);
    }
}
