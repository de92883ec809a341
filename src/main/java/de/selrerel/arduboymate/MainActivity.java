/*
 * Shows the games of one repository at a time and writes a chosen game image to a USB-attached
 * board. At creation, the repository list from ApplicationInfo fills a spinner, and the spinner's
 * selection sets mCurrentRepo for RepoItemAdapter. Every Repository is fetched through the shared
 * Volley queue, which falls back to its cache when the network fails. Flashing runs in stages:
 * loadFromBytes parses a Firmware and resets the board through StartBootloder, OnBootloaderStarted
 * polls on the main thread until the bootloader shows on USB, and ArduboyFlasher writes mFirmware
 * and reports through OnFlashComplete. Settings are saved on pause and after every change to the
 * repository list.
 */
package de.selrerel.arduboymate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import de.selrerel.arduboymate.flashing.ArduboyFlasher;
import de.selrerel.arduboymate.flashing.Firmware;
import de.selrerel.arduboymate.flashing.StartBootloder;
import de.selrerel.arduboymate.network.NetworkSingleton;
import de.selrerel.arduboymate.repository.IRepository;
import de.selrerel.arduboymate.repository.Repository;
import de.selrerel.arduboymate.repository.RepositoryList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the games of the selected repository and flashes the one chosen onto the handheld.
 */
public class MainActivity extends Activity implements StartBootloder.BootloaderStarted,
        ArduboyFlasher.FlashCompleted, HexFileOpenDialog.Listener {

    private static final String TAG = "MainActivity";
    /**
     * Action of the broadcast PendingIntent handed to UsbManager when asking for USB permission.
     */
    private static final String ACTION_USB_PERMISSION = "de.selrerel.arduboymate.USB_PERMISSION";
    private static final int ARDUINO_VENDOR_ID = 0x2341;
    /**
     * With BOOTLOADER_DELAY this allows at most ten looks for the bootloader, 500 ms apart, so
     * about five seconds pass before the flash is reported as failed.
     */
    private static final int BOOTLOADER_TRIES = 10;
    private static final int BOOTLOADER_DELAY = 500;

    /**
     * The repository whose items RepoItemAdapter shows.
     */
    IRepository mCurrentRepo;

    private RepoItemAdapter mAdapter;
    private Spinner mRepoSelector;
    /**
     * Backs mRepoNamesAdapter, so it is cleared and refilled in place and the adapter is told
     * afterwards. Its order matches the repository list, which lets a spinner position index that
     * list directly.
     */
    private final List<String> mRepoNames = new ArrayList<>();
    private ArrayAdapter<String> mRepoNamesAdapter;
    /**
     * Bound to the main looper, so the bootloader retries run on the UI thread alongside the
     * callbacks that start them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held from loadFromBytes until mFindBootloader hands it to ArduboyFlasher, because the
     * bootloader callback carries no image.
     */
    private Firmware mFirmware;
    /**
     * Counts the misses of mFindBootloader.
     */
    private int mBootloaderTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything calls ApplicationInfo.instance(), including NetworkSingleton
        // when the repositories load below.
        ApplicationInfo.init(getApplication());
        setContentView(R.layout.activity_main);

        RecyclerView items = findViewById(R.id.repo_items);
        items.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RepoItemAdapter(this);
        items.setAdapter(mAdapter);

        mRepoSelector = findViewById(R.id.repo_selector);
        mRepoNamesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mRepoNames);
        mRepoSelector.setAdapter(mRepoNamesAdapter);
        mRepoSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fires when the user picks an entry and after setSelection changes the position,
                // keeping mCurrentRepo in step with the spinner.
                show(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RepositoryList repoList = ApplicationInfo.instance().getRepoList();
        // The spinner needs its entries before select can point at one.
        updateRepoNames();
        // The favourites resolve only once the repositories have loaded, so a repository comes first.
        if (repoList.size() > 1)
            select(1);
        // Each fetch is asynchronous, and the list refreshes in showRepository as each answer
        // arrives. Entries that are not Repository instances are not fetched.
        for (IRepository repo : repoList)
            if (repo instanceof Repository)
                loadRepository((Repository) repo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here carries favourites, repositories and the model across restarts.
        saveSettings();
    }

    private void saveSettings() {
        try {
            // A failure is only logged, so pausing or a list change never stops on a bad write.
            ApplicationInfo.instance().SaveSettings();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "saving the settings failed", e);
        }
    }

    private void select(int position) {
        mRepoSelector.setSelection(position);
        // show is called directly so the list switches at once instead of waiting for the
        // spinner's listener.
        show(position);
    }

    private void show(int position) {
        // The position indexes the repository list because updateRepoNames lists names in the same
        // order.
        mCurrentRepo = ApplicationInfo.instance().getRepoList().get(position);
        mAdapter.notifyDataSetChanged();
    }

    private void updateRepoNames() {
        mRepoNames.clear();
        for (IRepository repo : ApplicationInfo.instance().getRepoList())
            mRepoNames.add(repo.getName().isEmpty() ? repo.getUrl() : repo.getName());
        mRepoNamesAdapter.notifyDataSetChanged();
    }

    private void loadRepository(final Repository repo) {
        // A null request body makes this a GET, and Volley delivers both callbacks on the main
        // thread.
        NetworkSingleton.getInstance().getRequestQueue().add(new JsonObjectRequest(repo.getUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showRepository(repo, response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Offline, the queue's cache still has the last answer.
                        Cache.Entry entry = NetworkSingleton.getInstance().getRequestQueue().getCache().get(repo.getUrl());
                        showRepository(repo, entry == null ? null : new String(entry.data, StandardCharsets.UTF_8));
                    }
                }));
    }

    private void showRepository(Repository repo, String json) {
        try {
            // Turning a missing answer into a JSONException lets one catch report both cases with
            // the same toast.
            if (json == null)
                throw new JSONException("no answer");
            repo.updateFromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "loading " + repo.getUrl() + " failed", e);
            toast(getString(R.string.repository_failed, repo.getUrl()));
        }
        // Runs on failure too, so a name learned from the JSON, or the URL of a failed repository,
        // always shows.
        updateRepoNames();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_open:
                openHexFile();
                return true;
            case R.id.action_settings:
                new SettingsDialog(this).show();
                return true;
            case R.id.action_add_repository:
                askForRepository();
                return true;
            case R.id.action_remove_repository:
                removeRepository();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void askForRepository() {
        final EditText url = new EditText(this);
        url.setHint(R.string.repository_url);
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_add_repository)
                .setView(url)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means input of only spaces arrives empty and is refused by
                        // addRepository.
                        addRepository(url.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addRepository(String url) {
        RepositoryList repoList = ApplicationInfo.instance().getRepoList();
        // Empty input or a URL already in the list is refused with a toast, so the list never
        // holds a repository twice.
        if (url.isEmpty() || repoList.containsRepo(url)) {
            toast(getString(R.string.repository_refused));
            return;
        }
        // Only USER_REPO entries can later be removed by removeRepository.
        Repository repo = new Repository(url, IRepository.RepoType.USER_REPO);
        repoList.add(repo);
        updateRepoNames();
        // The names are refreshed first so the spinner already has an entry at the new index. That
        // entry shows its URL until loadRepository fills in the name.
        select(repoList.indexOf(repo));
        loadRepository(repo);
        saveSettings();
    }

    private void removeRepository() {
        int position = mRepoSelector.getSelectedItemPosition();
        RepositoryList repoList = ApplicationInfo.instance().getRepoList();
        // The position is negative when nothing is selected, and any entry whose type is not
        // USER_REPO is refused.
        if (position < 0 || repoList.get(position).getRepoType() != IRepository.RepoType.USER_REPO) {
            toast(getString(R.string.repository_not_removable));
            return;
        }
        repoList.remove(position);
        updateRepoNames();
        // Moves the selection to the entry before the removed one.
        select(position - 1);
        saveSettings();
    }

    private void openHexFile() {
        // Without read access, the request is made and the method returns;
        // onRequestPermissionsResult calls it again once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }
        new HexFileOpenDialog(this, this).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result when the request is cancelled, leaves the dialog closed.
        // The request code is not checked because only one request is ever made.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openHexFile();
    }

    @Override
    public void onFileSelected(String filepath) {
        try {
            // The whole file is read into memory and handed to loadFromBytes, which decides
            // between hex text and archive.
            loadFromBytes(FileUtils.readFileToByteArray(new File(filepath)));
        } catch (IOException e) {
            toast(getString(R.string.file_unreadable, filepath));
        }
    }

    /**
     * Flashes a .hex or .arduboy file: the board is reset into its bootloader first.
     */
    public void loadFromBytes(byte[] bytes) {
        try {
            // Parsing comes first so an invalid file is refused before any board is touched or
            // reset.
            mFirmware = new Firmware(bytes);
        } catch (IOException e) {
            toast(getString(R.string.hex_invalid, e.getMessage()));
            return;
        }
        // Finds the board by its vendor id; null means nothing matching is attached.
        UsbSerialDriver driver = ArduboyFlasher.getUsbSerialDriver(this, ARDUINO_VENDOR_ID, 0);
        if (driver == null) {
            toast(getString(R.string.no_board));
            return;
        }
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        if (!manager.hasPermission(driver.getDevice())) {
            // Without permission, only the system prompt is raised and this call returns without
            // flashing.
            manager.requestPermission(driver.getDevice(),
                    PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
            toast(getString(R.string.usb_permission));
            return;
        }
        // Resets the board on its first port, and StartBootloder reports back through
        // OnBootloaderStarted.
        new StartBootloder().execute(this, this, driver.getDevice(), driver.getPorts().get(0));
    }

    /**
     * The bootloader takes a moment to show on USB, so it is looked for a few times.
     */
    private final Runnable mFindBootloader = new Runnable() {
        @Override
        public void run() {
            // The board enumerates anew in bootloader mode, so the driver is looked up again
            // rather than reused. Trace: the first look comes 500 ms after OnBootloaderStarted,
            // each miss raises mBootloaderTries, and the tenth miss reaches BOOTLOADER_TRIES and
            // reports failure instead of posting again.
            UsbSerialDriver driver = ArduboyFlasher.getUsbSerialDriver(MainActivity.this, ARDUINO_VENDOR_ID, 0);
            if (driver != null)
                new ArduboyFlasher().execute(MainActivity.this, MainActivity.this, driver.getDevice(), driver.getPorts().get(0), mFirmware);
            else if (++mBootloaderTries < BOOTLOADER_TRIES)
                mHandler.postDelayed(this, BOOTLOADER_DELAY);
            else
                OnFlashComplete(false);
        }
    };

    @Override
    public void OnBootloaderStarted() {
        // Resetting the counter here gives every flash the full number of looks.
        mBootloaderTries = 0;
        mHandler.postDelayed(mFindBootloader, BOOTLOADER_DELAY);
    }

    @Override
    public void OnFlashComplete(boolean bSucceeded) {
        // Called by ArduboyFlasher, and by mFindBootloader when the bootloader never shows. In
        // both cases the outcome reaches the user only as a toast.
        toast(getString(bSucceeded ? R.string.flash_succeeded : R.string.flash_failed));
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
