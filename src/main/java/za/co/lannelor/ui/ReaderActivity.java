/*
 * Base for screens that open a downloaded library item for reading. onCreate takes the product,
 * library item and optional licence key from the launching intent, or from the saved state that
 * onSaveInstanceState writes. onPostCreate titles the toolbar and starts a background thread that
 * checks the file and key and then calls loadReader. The result comes back on the UI thread as
 * either onReaderReady, which swaps the loading screen for the main content, or an error dialog
 * whose button closes the screen. onDestroy runs unloadReader on another thread; both hooks are
 * empty here.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.LogUtils;

abstract class ReaderActivity extends AppCompatActivity {

    // Debugging
    public static final String TAG = LogUtils.makeLogTag(ReaderActivity.class);

    protected Product product;

    protected LibraryItem libraryItem;

    /**
     * Optional: an absent extra or saved value leaves it null, which matters only for encrypted
     * items.
     */
    @Nullable
    protected LicenceKey licenceKey;

    /**
     * The file for this item.
     */
    protected File file;

    @Bind(R.id.loading)
    protected FrameLayout loadingContent;

    @Bind(R.id.main_content)
    protected LinearLayout mainContent;

    @Nullable @Bind(R.id.app_bar)
    protected Toolbar mAppBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent screen change transitions.
        overridePendingTransition(0, 0);

        // A first launch reads the intent; a recreated activity reads the same three keys from the
        // bundle written by onSaveInstanceState.
        if(savedInstanceState == null){
            final Intent intent = getIntent();
            if(!intent.hasExtra("product")
                    || !intent.hasExtra("libraryItem")){
                finish();
            }
            product = (Product)intent.getSerializableExtra("product");
            libraryItem = (LibraryItem)intent.getSerializableExtra("libraryItem");
            licenceKey = (LicenceKey)intent.getSerializableExtra("licenceKey");
        }
        else {
            product = (Product)savedInstanceState.getSerializable("product");
            libraryItem = (LibraryItem)savedInstanceState.getSerializable("libraryItem");
            licenceKey = (LicenceKey)savedInstanceState.getSerializable("licenceKey");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // file is not saved, because the loading thread recomputes it from libraryItem on each
        // onPostCreate.
        bundle.putSerializable("product", product);
        bundle.putSerializable("libraryItem", libraryItem);
        bundle.putSerializable("licenceKey", licenceKey);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar may be null; the title is set only when an action bar results.
        setSupportActionBar(mAppBar);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setTitle(product.getLabel());
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The checks and loadReader run off the UI thread. The outcome is posted back with
        // runOnUiThread and, unless the reader was closed meanwhile, either shows the reader or
        // the error dialog.
        new Thread() {
            @Override
            public void run() {
                // Checks run in order and the first failure wins. Example: with no library item,
                // file is null, so the missing-file check is skipped and the error is "Could not
                // load this document."; loadReader runs only if every check passes.
                String error = null;
                file = libraryItem != null ? libraryItem.getFile() : null;

                // A null file does not count as missing; only a path that does not exist on disk
                // fails here.
                if(file != null && !file.exists()) {
                    Log.e(TAG, "Error loading document. [path="
                            + file.getAbsolutePath() + "]");
                    error = "Could not find file.";
                }
                else if(libraryItem == null || product == null){
                    error = "Could not load this document.";
                }
                else if(libraryItem.isEncrypted() && licenceKey == null){
                    error = "No licence key found for this document.";
                }
                else {
                    try {
                        loadReader();
                    }
                    catch (Exception e) {
                        error = "Could not load reader";
                        Log.e(TAG, error, e);
                    }
                }

                // Copied to a final local so the UI-thread Runnable can read it.
                final String errorMsg = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reader closed or destroyed while loading shows neither the document
                        // nor a dialog, since it has no window left for one.
                        if(isFinishing() || getSupportFragmentManager().isDestroyed()) {
                            return;
                        }
                        // A null message means every check and loadReader succeeded.
                        if(errorMsg == null) {
                            onReaderReady();
                        }
                        else {
                            showReaderCrashDialog(errorMsg);
                        }
                    }
                });
            }

        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unloading runs on its own thread after the activity is destroyed, so a failure is only
        // logged and cannot reach the user.
        new Thread() {
            @Override
            public void run() {
                try {
                    unloadReader();
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to unload reader.", e);
                }
            }

        }.start();
    }

    @Override
    public void finish(){
        // Applies to every way the reader closes, including the error dialog and
        // prepareToCloseReader.
        super.finish();

        // Prevents screen change transitions.
        overridePendingTransition(0, 0);
    }

    /**
     * Called in the background thread to load reader resources.
     * @throws Exception if something goes wrong.
     */
    @WorkerThread
    public void loadReader() throws Exception {}

    /**
     * Called in the background thread to unload reader resources.
     * @throws Exception if something goes wrong.
     */
    @WorkerThread
    public void unloadReader() throws Exception {}

    /**
     * Shows the loading screen and hides the main content.
     */
    @UiThread
    public void prepareToOpen() {
        // Same visibility switch as the start of prepareToCloseReader, without changing the
        // loading text.
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
    }

    /**
     * Changes the loading screen and then calls finish.
     */
    @UiThread
    public void prepareToCloseReader() {
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        // Both views are looked up in the activity's current layout, which must contain
        // R.id.loading_text and R.id.progress_bar.
        TextView loadingText = ButterKnife.findById(this, R.id.loading_text);
        ProgressBar loadingProgress = ButterKnife.findById(this, R.id.progress_bar);
        loadingText.setText(R.string.please_wait);
        loadingProgress.setIndeterminate(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The loading screen with the wait text is shown before the default back handling runs.
        prepareToCloseReader();
        super.onBackPressed();
    }

    /**
     * Called when the reader has loaded and is ready to view.
     */
    @UiThread
    public void onReaderReady(){
        loadingContent.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void showReaderCrashDialog(String message){
        // The loading screen stays up behind the dialog, so the main content never appears for a
        // failed load.
        loadingContent.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_error_title)
                .setMessage(message)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Close the reader activity.
                                finish();
                            }
                        })
                .create();
        alert.show();
    }

    /**
     * @return True if the app bar is hidden
     */
    public boolean isAppBarHidden() {
        // A missing toolbar counts as hidden, and so do INVISIBLE and GONE.
        return mAppBar == null || mAppBar.getVisibility() != View.VISIBLE;
    }

    /**
     * Shows the app bar
     */
    public void showAppBar() {
        if(mAppBar != null) {
            mAppBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the app bar
     */
    public void hideAppBar() {
        if(mAppBar != null) {
            // INVISIBLE, not GONE, keeps the toolbar's space in the layout so the content below
            // does not shift.
            mAppBar.setVisibility(View.INVISIBLE);
        }
    }
}
