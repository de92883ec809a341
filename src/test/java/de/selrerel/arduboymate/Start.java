/*
 * Launches the real MainActivity under Robolectric as a manual run rather than a check, and
 * asserts nothing. It can seed the settings file with a model, one repository and no favourites
 * before the activity is built. It then pumps the main looper until every Repository has parsed
 * its JSON, plus a fixed extra span for images. Finally it prints the repository selector and the
 * visible item rows, and renders the window to a bitmap.
 */
package de.selrerel.arduboymate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.selrerel.arduboymate.repository.IRepository;
import de.selrerel.arduboymate.repository.Repository;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Starts the app the way Android does, with Robolectric as its host:
 * mvn -q test -Dtest=Start -Drepository=URL
 * The URL is saved as a user repository first; the screen ends up in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Drepository the settings file is left as it is, so the app starts from whatever
        // an earlier run saved, or from its defaults.
        String url = System.getProperty("repository");
        if (url != null) {
            JSONObject settings = new JSONObject().put("model", "Production")
                    .put("repositories", new JSONArray().put(url)).put("favourites", new JSONArray());
            FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), ApplicationInfo.SETTINGS_FILE),
                    settings.toString(), StandardCharsets.UTF_8);
        }
        // setup() takes the activity through create, start and resume, so the views and repository
        // loading are already under way on return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Wait for the repositories, then a little longer for their images.
        for (int i = 0; i < 200 && loading(); i++)
            idle();
        // 50 unconditional rounds, 2.5 s of looper time, give image downloads started after
        // parsing time to land.
        for (int i = 0; i < 50; i++)
            idle();

        Spinner selector = activity.findViewById(R.id.repo_selector);
        // The selected repository is marked with "* ".
        for (int i = 0; i < selector.getCount(); i++)
            System.out.println((i == selector.getSelectedItemPosition() ? "* " : "  ") + selector.getItemAtPosition(i));
        RecyclerView items = activity.findViewById(R.id.repo_items);
        // Only rows the RecyclerView has laid out are children, so items scrolled off screen are
        // not printed.
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // The label rests only on whether the download button is enabled.
            System.out.println("    " + ((TextView) row.findViewById(R.id.name)).getText()
                    + (row.findViewById(R.id.button_download).isEnabled() ? "  [flash]" : "  [no binary for this model]"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so target/ is under the working directory, which is the project root
        // under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle() throws InterruptedException {
        // Advances the looper's clock and runs what fell due. The real sleep then lets background
        // threads finish and post their results for the next round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    private static boolean loading() {
        // A Repository whose version is still null counts as not yet loaded. Other IRepository
        // kinds, such as the favourites list, are never waited on.
        for (IRepository repo : ApplicationInfo.instance().getRepoList())
            if (repo instanceof Repository && repo.getVersion() == null)
                return true;
        return false;
    }
}
