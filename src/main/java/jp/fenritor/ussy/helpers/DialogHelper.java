/*
 * Builds and displays the app's dialogs for one Context. These include message, checkbox, HTML,
 * image, text-input, list, single- and multi-choice, web-view, progress, intro-pager and reward
 * dialogs. Many methods are layered. Integer overloads resolve resource ids to strings, mostly
 * treating null or negative as "leave this part out", and delegate to a String or core overload
 * that returns an AlertDialog.Builder. The show* methods then pass that builder to showDialog.
 * Helpers are cached per Context through getInstance, and each helper keeps the progress and
 * reward dialogs it created so later calls reuse them. Builders that inflate layouts cast the
 * Context to Activity, and the web-view dialog can fetch linked files on a background thread
 * through Apache HttpClient.
 */
package jp.fenritor.ussy.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.FontListArrayAdapter;
import jp.fenritor.ussy.dialog.IconListArrayAdapter;
import jp.fenritor.ussy.dialog.RewardDialog;
import jp.fenritor.ussy.managers.AdManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.IntroPagerAdapter;
import jp.fenritor.ussy.views.ViewPagerIndicator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ダイアログ表示用のヘルパねん
 */
public class DialogHelper {

    /**
     * Every dialog, string lookup, inflation and startActivity goes through this context. Builders
     * that inflate layouts or call findViewById cast it to Activity, so those need a helper
     * created with an Activity; any other Context makes the cast throw ClassCastException.
     */
    private final Context _parent;

    /**
     * Created on the first getProgressDialog call and reused afterwards, so later calls get this
     * same dialog even when they pass a different Context.
     */
    ProgressDialog _barProgressDialog;

    Handler _updateBarHandler;

    private int _currentPage = 0;

    /**
     * One helper per Context object. The constructor always registers itself, so a direct new
     * DialogHelper(ctx) replaces the helper cached for that context. Entries hold the context and
     * the helper weakly, so a finished activity and its helper can still be collected.
     */
    private static Map<Context, WeakReference<DialogHelper>> _instanceMap = new WeakHashMap<>();

    /**
     * Created lazily by showRewardDialog and kept so that repeated calls reshow one dialog and
     * closeRewardDialog can find it to dismiss it.
     */
    RewardDialog _rewardDialog;

    /**
     * Because registration happens here, getInstance needs no separate put after it creates a
     * helper.
     */
    public DialogHelper(Context parent) {
        _parent = parent;
        _instanceMap.put(_parent, new WeakReference<>(this));
    }

    /**
     * Returns the registered helper when the map has an entry for this context and its weak
     * reference has not been cleared. Otherwise it builds a new helper, whose constructor stores
     * it. A cleared reference is therefore replaced on the next call instead of producing null.
     */
    public static DialogHelper getInstance(Context parent) {
        WeakReference<DialogHelper> ref = _instanceMap.get(parent);
        DialogHelper instance = (ref == null) ? null : ref.get();
        if (instance == null) {
            // The new helper has already replaced any stale entry for parent by the time it is
            // returned.
            instance = new DialogHelper(parent);
        }
        return instance;
    }

    /**
     * ダイアログビルダー
     * @return
     */
    public AlertDialog.Builder getAlertDialogBuilder() {
        // Every builder method starts from a fresh builder, so no two dialogs share builder state.
        return new AlertDialog.Builder(_parent);
    }

    /**
     * ダイアログ用のリスナーインターフェース
     */
    public interface OnClickListener {
        /**
         * Each callback is reached only when a non-null listener was given; with a null listener
         * the message-dialog buttons cancel the dialog instead.
         */
        void onClickPositiveButton(DialogInterface dialog, int which);
        void onClickNeutralButton(DialogInterface dialog, int which);
        void onClickNegativeButton(DialogInterface dialog, int which);
    }

    /**
     * A null or negative id turns that part into null, and the String overload skips null and
     * empty values. For example, passing -1 as neutral yields a dialog with no neutral button.
     */
    public AlertDialog.Builder getMessageDialogBuilder(
            Integer title, Integer message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        return getMessageDialogBuilder(
                (title == null || title < 0) ? null : _parent.getString(title),
                (message == null || message < 0) ? null : _parent.getString(message),
                (positive == null || positive < 0) ? null : _parent.getString(positive),
                (neutral == null || neutral < 0) ? null : _parent.getString(neutral),
                (negative == null || negative < 0) ? null : _parent.getString(negative),
                listener);
    }

    /**
     * Same id resolution as the overload above, except the message is already text and passes
     * through unchanged. A (String) null cast selects this overload, as showWebViewDialog does.
     */
    public AlertDialog.Builder getMessageDialogBuilder(
            Integer title, String message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        return getMessageDialogBuilder(
                (title == null || title < 0) ? null : _parent.getString(title),
                message,
                (positive == null || positive < 0) ? null : _parent.getString(positive),
                (neutral == null || neutral < 0) ? null : _parent.getString(neutral),
                (negative == null || negative < 0) ? null : _parent.getString(negative),
                listener);
    }

    /**
     * メッセージダイアログのビルダーを取得する。
     *
     * @param title 見出し
     * @param message メッセージ
     * @param positive OKボタン
     * @param negative Cancelボタン
     * @return
     */
    public AlertDialog.Builder getMessageDialogBuilder(
            String title, String message,
            String positive, String neutral, String negative,
            final OnClickListener listener) {
        MyLog.d(new Throwable(), "showMessageDialog");
        // Title, message and buttons are each optional; null and empty strings are treated alike,
        // so an empty label hides its button rather than showing a blank one.
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null && !title.isEmpty()) {
            alertDialogBuilder.setTitle(title);
        }

        if (message != null && !message.isEmpty()) {
            alertDialogBuilder.setMessage(message);
        }

        if (positive != null && !positive.isEmpty()) {
            alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With a null listener the button still works and calls cancel, which also
                    // fires any OnCancelListener set on the dialog. Otherwise the click is
                    // forwarded to the matching listener method with the same dialog and which
                    // values.
                    if (listener == null) {
                        dialog.cancel();
                    } else {
                        listener.onClickPositiveButton(dialog, which);
                    }
                }
            });
        }

        if (neutral != null && !neutral.isEmpty()) {
            alertDialogBuilder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener == null) {
                        dialog.cancel();
                    } else {
                        listener.onClickNeutralButton(dialog, which);
                    }
                }
            });
        }

        if (negative != null && !negative.isEmpty()) {
            alertDialogBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener == null) {
                        dialog.cancel();
                    } else {
                        listener.onClickNegativeButton(dialog, which);
                    }
                }
            });
        }
        // Returned unshown so callers can add a view, as the HTML, image and web-view builders do,
        // before passing it to showDialog.
        return alertDialogBuilder;
    }

    /**
     * A one-button alert in which every callback cancels the dialog. Because neutral and negative
     * are null, only the positive button is ever created, so the result matches passing a null
     * listener.
     */
    public AlertDialog.Builder getSimpleAalertDialogBuilder(
            String title, String message, String positive){
        return getMessageDialogBuilder(title, message, positive, null, null,
                new OnClickListener() {
                    @Override
                    public void onClickPositiveButton(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                    @Override
                    public void onClickNeutralButton(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                    @Override
                    public void onClickNegativeButton(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Resolves title and button ids the way getMessageDialogBuilder does: null or negative drops
     * the title or the button.
     */
    public AlertDialog.Builder getSimpleAalertDialogBuilder(
            Integer title, String message, Integer positive){
        return getSimpleAalertDialogBuilder(
                (title == null || title < 0) ? null : _parent.getString(title),
                message,
                (positive == null || positive < 0) ? null : _parent.getString(positive));

    }

    public AlertDialog.Builder getSimpleAalertDialogBuilder(
            Integer title, Integer message, Integer positive){
        return getSimpleAalertDialogBuilder(
                (title == null || title < 0) ? null : _parent.getString(title),
                (message == null || message < 0) ? null : _parent.getString(message),
                (positive == null || positive < 0) ? null : _parent.getString(positive));
    }

    /**
     * In the button callbacks, isChecked is read from the checkbox at click time, so it reflects
     * the user's latest toggle rather than the initial state.
     */
    public interface OnCheckBoxDialogClickListener {
        void onClickPositiveButton(DialogInterface dialog, int which, boolean isChecked);
        void onClickNeutralButton(DialogInterface dialog, int which, boolean isChecked);
        void onClickNegativeButton(DialogInterface dialog, int which, boolean isChecked);
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * Unlike the other Integer overloads, only a null message id counts as absent; any other value
     * goes to getString. The remaining ids are passed on unresolved.
     */
    public AlertDialog.Builder getCheckBoxDialogBuilder(
            Integer title, Integer message, Integer checkBoxText,
            Integer positive, Integer neutral, Integer negative,
            final OnCheckBoxDialogClickListener listener,
            boolean isChecked) {
        return getCheckBoxDialogBuilder(title,
                message != null ? _parent.getString(message) : null,
                checkBoxText, positive, neutral, negative, listener, isChecked);
    }

    /**
     * Builds the dialog from the checlbox_dlialog layout, which holds the checkbox and the message
     * view. Buttons are added only inside the listener != null branch, so a null listener yields a
     * dialog with no buttons at all. Title and button ids are used directly as resource ids, with
     * no negative-value check.
     */
    public AlertDialog.Builder getCheckBoxDialogBuilder(
            Integer title, String message, Integer checkBoxText,
            Integer positive, Integer neutral, Integer negative,
            final OnCheckBoxDialogClickListener listener,
            boolean isChecked) {

        // The Activity cast means this builder needs a helper created with an Activity.
        View layout = ((Activity)_parent).getLayoutInflater().inflate(R.layout.checlbox_dlialog, null);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
        // A null checkBoxText hides the box entirely, but its checked state is still set and still
        // reported to the buttons.
        if (checkBoxText != null) {
            checkBox.setText(checkBoxText);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(isChecked);
        // With a null message, the layout's text view is left untouched.
        if (message != null) {
            TextView textView = (TextView) layout.findViewById(R.id.textView);
            textView.setText(message);
        }

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        // A null title leaves the dialog untitled; a non-null value is passed to setTitle(int) as
        // a resource id.
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        if (listener != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    listener.onCheckedChanged(button, isChecked);
                }
            });

            if (positive != null) {
                alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // checkBox is captured by these anonymous listeners, so the state they
                        // report is whatever the box shows when the button is pressed.
                        listener.onClickPositiveButton(dialog, which, checkBox.isChecked());
                    }
                });
            }

            if (neutral != null) {
                alertDialogBuilder.setNeutralButton(neutral.intValue(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickNeutralButton(dialog, which, checkBox.isChecked());
                            }
                        });
            }

            if (negative != null) {
                alertDialogBuilder.setNegativeButton(negative.intValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickNegativeButton(dialog, which, checkBox.isChecked());
                    }
                });
            }
        }
        // The inflated layout becomes the dialog content; the message lives in the layout's text
        // view, not in setMessage.
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder;
    }

    /**
     * message is unboxed for getString, so this overload needs a non-null message id.
     */
    public AlertDialog.Builder getHtmlDialogBuilder(
            Integer title, Integer message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        return getHtmlDialogBuilder(title, _parent.getString(message), positive, neutral, negative, listener);
    }

    /**
     * Renders the message with Html.fromHtml into the text_dlialog layout's text view; a null or
     * empty message hides that view. Title and buttons go through getMessageDialogBuilder, so null
     * or negative ids are dropped and a null listener makes the buttons cancel.
     */
    public AlertDialog.Builder getHtmlDialogBuilder(
            Integer title, String message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        View layout = ((Activity)_parent).getLayoutInflater().inflate(R.layout.text_dlialog, null);
        TextView textView = (TextView) layout.findViewById(R.id.textView);

        if (message != null && !message.isEmpty()) {
            textView.setText(Html.fromHtml(message));
        } else {
            textView.setVisibility(View.GONE);
        }

        // The (Integer) null cast selects the Integer-message overload and gives the builder no
        // plain message, so only the HTML view shows text.
        AlertDialog.Builder alertDialogBuilder = getMessageDialogBuilder(title, (Integer) null, positive, neutral, negative, listener);
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder;
    }

    /**
     * Lays out an optional bitmap above an optional plain-text message using image_dialog; a null
     * bitmap, or a null or empty message, hides that view.
     */
    public AlertDialog.Builder getImageDialogBuilder(
            Integer title, String message, Bitmap bitmap,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        View layout = ((Activity)_parent).getLayoutInflater().inflate(R.layout.image_dialog, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmap);
        }

        TextView textView = (TextView) layout.findViewById(R.id.textView);

        if (message != null && !message.isEmpty()) {
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }

        // image_dialog also contains a checkbox, which this variant does not use, so it is hidden.
        CheckBox checkBoxView = (CheckBox) layout.findViewById(R.id.checkBox);
        checkBoxView.setVisibility(View.GONE);

        // Title and buttons come from getMessageDialogBuilder, so its rules apply here, including
        // cancel on a null listener.
        AlertDialog.Builder alertDialogBuilder = getMessageDialogBuilder(title, (Integer) null, positive, neutral, negative, listener);
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder;
    }

    /**
     * Combines image_dialog's bitmap, message and checkbox. Buttons follow the rules of
     * getCheckBoxDialogBuilder: they exist only when listener is non-null, and each reports the
     * checkbox state at click time. Here the checkbox text and initial state come after the button
     * ids in the parameter list.
     */
    public AlertDialog.Builder getCheckBoxImageDialogBuilder(
            Integer title, String message, Bitmap bitmap,
            Integer positive, Integer neutral, Integer negative,
            Integer checkBoxText, boolean isChecked,
            final OnCheckBoxDialogClickListener listener) {
        View layout = ((Activity)_parent).getLayoutInflater().inflate(R.layout.image_dialog, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmap);
        }

        TextView textView = (TextView) layout.findViewById(R.id.textView);

        if (message != null && !message.isEmpty()) {
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
        if (checkBoxText != null) {
            checkBox.setText(checkBoxText);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(isChecked);

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        if (listener != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    listener.onCheckedChanged(button, isChecked);
                }
            });

            if (positive != null) {
                alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickPositiveButton(dialog, which, checkBox.isChecked());
                    }
                });
            }

            if (neutral != null) {
                alertDialogBuilder.setNeutralButton(neutral.intValue(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickNeutralButton(dialog, which, checkBox.isChecked());
                            }
                        });
            }

            if (negative != null) {
                alertDialogBuilder.setNegativeButton(negative.intValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickNegativeButton(dialog, which, checkBox.isChecked());
                    }
                });
            }
        }
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder;
    }

    /**
     * Each callback receives the EditText content as it stands at click time, converted to a
     * String.
     */
    public interface OnEditTextDialogClickListener {
        void onClickPositiveButton(DialogInterface dialog, int which, String text);
        void onClickNeutralButton(DialogInterface dialog, int which, String text);
        void onClickNegativeButton(DialogInterface dialog, int which, String text);
    }

    /**
     * Uses image_input_dialog, which adds an EditText prefilled with text below the optional
     * bitmap and message; the layout's checkbox is hidden. As in the checkbox builders, buttons
     * are added only when listener is non-null, so a null listener leaves the user no button to
     * submit the text.
     */
    public AlertDialog.Builder getImageEditTextDialogBuilder(
            Integer title, String message, Bitmap bitmap,
            Integer positive, Integer neutral, Integer negative,
            String text, final OnEditTextDialogClickListener listener) {
        View layout = ((Activity)_parent).getLayoutInflater().inflate(R.layout.image_input_dialog, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmap);
        }

        TextView textView = (TextView) layout.findViewById(R.id.textView);

        if (message != null && !message.isEmpty()) {
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }

        CheckBox checkBoxView = (CheckBox) layout.findViewById(R.id.checkBox);
        checkBoxView.setVisibility(View.GONE);

        // editText is final so the button listeners below can read its current text when clicked.
        final EditText editText  = (EditText) layout.findViewById(R.id.editText);
        editText.setText(text);
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        if (listener != null) {
            if (positive != null) {
                alertDialogBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickPositiveButton(dialog, which, editText.getText().toString());
                    }
                });
            }

            if (neutral != null) {
                alertDialogBuilder.setNeutralButton(neutral.intValue(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickNeutralButton(dialog, which, editText.getText().toString());
                            }
                        });
            }

            if (negative != null) {
                alertDialogBuilder.setNegativeButton(negative.intValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickNegativeButton(dialog, which, editText.getText().toString());
                    }
                });
            }
        }
        alertDialogBuilder.setView(layout);
        return alertDialogBuilder;
    }

    /**
     * IconListArrayAdapter receives the labels and icon ids. Through setAdapter, a tap on a row
     * calls listener with the row position as which.
     */
    public AlertDialog.Builder getIconListDialogBuilder(List<String> listItems, List<Integer> iconIds, Integer title,
            DialogInterface.OnClickListener listener) {
        IconListArrayAdapter adapter = new IconListArrayAdapter(_parent, listItems, iconIds);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);

        // The adapter supplies the rows instead of setItems, so the row layout comes entirely from
        // IconListArrayAdapter.
        alertDialogBuilder.setAdapter(adapter, listener);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        return alertDialogBuilder;
    }

    /**
     * Same shape as getIconListDialogBuilder, but rows come from FontListArrayAdapter with a
     * typeface list in place of icon ids.
     */
    public AlertDialog.Builder getFontListDialogBuilder(List<String> listItems, List<Typeface> typefaces, Integer title,
            DialogInterface.OnClickListener listener) {
        FontListArrayAdapter adapter = new FontListArrayAdapter(_parent, listItems, typefaces);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);

        alertDialogBuilder.setAdapter(adapter, listener);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        return alertDialogBuilder;
    }

    /**
     * Creates a new AlertDialog on every call, so showing one builder twice produces two separate
     * dialogs. The dialog is not returned, so it can only be closed through the DialogInterface
     * handed to its listeners or by the user.
     */
    public void showDialog(AlertDialog.Builder alertDialogBuilder){
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showSimpleDialog(Integer title, Integer message, Integer positive) {
        showDialog(getSimpleAalertDialogBuilder(title, message, positive));
    }

    public void showSimpleDialog(Integer title, String message, Integer positive) {
        showDialog(getSimpleAalertDialogBuilder(title, message, positive));
    }

    public void showMessageDialog(
            Integer title, Integer message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        showDialog(getMessageDialogBuilder(title, message, positive, neutral, negative, listener));
    }

    public void showMessageDialog(
            Integer title, String message,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        showDialog(getMessageDialogBuilder(title, message, positive, neutral, negative, listener));
    }

    /**
     * Convenience form with only a positive button, which cancels the dialog. The empty neutral
     * and negative callbacks are unreachable because those ids are null.
     */
    public void showWebViewDialog(Integer title, String url, Integer positive) {
        showWebViewDialog(title, url, positive, null, null, new OnClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void onClickNeutralButton(DialogInterface dialog, int which) {

            }

            @Override
            public void onClickNegativeButton(DialogInterface dialog, int which) {

            }
        });
    }

    public void showWebViewDialog(Integer title, String url,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        // A null WebViewClient selects the built-in client that drives the progress bar and
        // handles links.
        showWebViewDialog(null, title, url, positive, neutral, negative, listener);
    }

    public void showWebViewDialog(WebViewClient webViewClient,
            Integer title, String url,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener) {
        // Passing null for both download arguments puts the built-in client into the mode where
        // every link in the page opens outside the dialog.
        showWebViewDialog(webViewClient, title, url, positive, neutral, negative, listener, null, null);
    }

    /**
     * Both callbacks run on the background thread started by download, not on the main thread, so
     * a listener that touches views must post back to the UI thread. onDownloadFinished receives
     * the response body stream still open; download itself does not close it.
     */
    public interface OnDownloadListener {
        void onDownloadFinished(String fileName, InputStream inputStream);
        void onDownloadError();
    }

    /**
     * Builds a RelativeLayout holding a full-size WebView with a centered ProgressBar on top,
     * loads url, and shows the layout inside a message dialog built from the title and button ids.
     * The last two parameters choose the built-in client's link behavior. With a downloadListener,
     * links whose extension appears in downloadType are fetched in the background and all other
     * links load in the same view. Without one, every link is handed to another app.
     */
    public void showWebViewDialog(WebViewClient webViewClient,
            Integer title, final String url,
            Integer positive, Integer neutral, Integer negative,
            final OnClickListener listener,
            final List<String> downloadType,
            final OnDownloadListener downloadListener) {
        // The WebView is created on the parent context and lives only inside this dialog.
        final WebView webView = new WebView(_parent);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout layout = new RelativeLayout(_parent);
        layout.setGravity(Gravity.CENTER);
        layout.addView(webView);
        webView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams prgParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        prgParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);

        final ProgressBar prgBar = new ProgressBar(_parent);
        // The bar starts hidden, and the built-in client shows it while a page loads. A
        // caller-supplied client does not touch it, so with one the bar stays hidden.
        prgBar.setVisibility(View.INVISIBLE);
        layout.addView(prgBar);
        prgBar.setLayoutParams(prgParams);

        if (webViewClient == null) {
            // The built-in client depends on downloadListener and downloadType captured from this
            // call.
            webView.setWebViewClient(new WebViewClient() {
                // 新しいページの読み込み時に呼ばれます。
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The extension is everything after the last dot, matched case-sensitively
                    // against downloadType. For a URL ending in report.pdf, ext is pdf; if
                    // downloadType contains pdf, loading stops and the file is downloaded instead.
                    // With no dot, ext stays empty. Whenever downloadListener is non-null,
                    // downloadType must be non-null as well.
                    if (downloadListener != null) {
                        String ext = "";
                        int pos = url.lastIndexOf(".");
                        if (pos != -1) {
                            ext = url.substring(pos + 1);
                        }

                        // A match stops the page and calls download; returning true keeps the
                        // WebView from navigating to the file.
                        if (downloadType.contains(ext)) {
                            view.stopLoading();
                            download(url, downloadListener);
                            return true;
                        }

                        // Non-matching links are loaded explicitly in this WebView. Returning true
                        // below tells the WebView not to load the URL itself, so each link is
                        // loaded once.
                        webView.loadUrl(url);
                    } else {
                        // リンクは外部アプリで開く
                        view.stopLoading();
                        // In this mode every link leaves the dialog for whichever app the system
                        // picks for the URL, while the dialog stays on the current page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        _parent.startActivity(intent);
                        return true;
                    }

                    return true;

                }
                // ページの読み込みが始まると呼ばれます。
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                    prgBar.setVisibility(View.VISIBLE);
                }
                // ページの読み込みが終わると呼ばれます。
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    prgBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // A caller's client replaces all of the link and progress handling above.
            webView.setWebViewClient(webViewClient);
        }

        // キャッシュクリア
        webView.clearCache(true);

        // 開くURL
        webView.loadUrl(url);

        // The title and buttons go through the String-message overload with a null message, so the
        // web layout is the only body. The WebView has already started loading by the time the
        // dialog is shown.
        AlertDialog.Builder alertDialogBuilder = getMessageDialogBuilder(title, (String)null, positive, neutral, negative, listener);
        alertDialogBuilder.setView(layout);
        showDialog(alertDialogBuilder);
    }

    /**
     * Each call starts a new plain Thread. Any exception, from a malformed URL to a network
     * failure, is printed and turned into a single onDownloadError call.
     */
    private void download(final String url, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String fileName = "";
                    // The file name is the text after the last slash, cut at the first question
                    // mark. A URL ending in files/song.mp3?v=2 gives song.mp3; a URL with no slash
                    // gives an empty name.
                    int pos = url.lastIndexOf("/");
                    if (pos != -1) {
                        fileName = url.substring(pos + 1);
                    }
                    int pos2 = fileName.indexOf("?");
                    if (pos2 != -1) {
                        fileName = fileName.substring(0, pos2);
                    }

                    // A fresh client is built for each download, so no connection state is shared
                    // between downloads.
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(url);

                    HttpResponse response = httpClient.execute(request);
                    // Any completed HTTP response reaches onDownloadFinished with its body stream,
                    // whatever its status code.
                    listener.onDownloadFinished(fileName, response.getEntity().getContent());
                } catch(Exception e){
                    System.out.println(e);
                    listener.onDownloadError();
                }
            }
        }).start();
    }

    /**
     * The id is resolved to its string, which goes to the String overload.
     */
    public DialogHelper.OnClickListener getGoToGooglePlayListener(int url) {
        return getGoToGooglePlayListener(_parent.getString(url));
    }

    /**
     * Returns a message-dialog listener whose positive button passes the parent context and url to
     * CommonUtil.goToGooglePlay; neutral and negative just cancel.
     */
    public DialogHelper.OnClickListener getGoToGooglePlayListener(final String url) {
        return new DialogHelper.OnClickListener() {

            @Override
            public void onClickPositiveButton(DialogInterface dialog,
                    int which) {
                CommonUtil.goToGooglePlay(_parent, url);

            }

            @Override
            public void onClickNeutralButton(DialogInterface dialog,
                    int which) {
                dialog.cancel();

            }

            @Override
            public void onClickNegativeButton(DialogInterface dialog,
                    int which) {
                dialog.cancel();

            }
        };
    }

    /**
     * Integer form of getLayoutBuilder: null or negative ids become null, which drops that part of
     * the dialog.
     */
    public AlertDialog.Builder getLayoutBuilder(
            int resId, int id,
            Integer title, Integer message,
            Integer positive, DialogInterface.OnClickListener positiveListener,
            Integer neutral, DialogInterface.OnClickListener neutralListener,
            Integer negative, DialogInterface.OnClickListener negativeListener
                                                ) {
        return getLayoutBuilder(resId, id,
                (title == null || title < 0)  ? null : _parent.getString(title),
                (message == null || message < 0) ? null : _parent.getString(message),
                (positive == null || positive < 0) ? null : _parent.getString(positive), positiveListener,
                (neutral == null || neutral < 0) ? null : _parent.getString(neutral), neutralListener,
                (negative == null || negative < 0) ? null : _parent.getString(negative), negativeListener);
}

/**
 * Builds a dialog around the layout resource resId, inflated against the view found by id in the
 * parent Activity. A button is added only when its label is non-empty and its listener is
 * non-null. Unlike getMessageDialogBuilder, a null listener therefore removes the button instead
 * of making it cancel.
 */
public AlertDialog.Builder getLayoutBuilder(
        int resId, int id,
        String title, String message,
        String positive, DialogInterface.OnClickListener positiveListener,
        String neutral, DialogInterface.OnClickListener neutralListener,
        String negative, DialogInterface.OnClickListener negativeListener
                                            ) {
    MyLog.d(new Throwable(), "showMessageDialog");
    AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
    LayoutInflater inflater = (LayoutInflater)_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(resId, (ViewGroup) ((Activity)_parent).findViewById(id));
    alertDialogBuilder.setView(layout);

    if (title != null && !title.isEmpty()) {
        alertDialogBuilder.setTitle(title);
    }

    if (message != null && !message.isEmpty()) {
        alertDialogBuilder.setMessage(message);
    }

    // The listener is handed straight to the builder, so the caller's
    // DialogInterface.OnClickListener receives the raw which value of that button.
    if (positive != null && !positive.isEmpty() && positiveListener != null) {
        alertDialogBuilder.setPositiveButton(positive, positiveListener);
    }

    if (neutral != null && !neutral.isEmpty() && neutralListener != null) {
        alertDialogBuilder.setNeutralButton(neutral, neutralListener);
    }

    if (negative != null && !negative.isEmpty() && negativeListener != null) {
        alertDialogBuilder.setNegativeButton(negative, negativeListener);
    }

    return alertDialogBuilder;
}

    /**
     * ダイアログを取得する
     * @param title
     * @param items
     * @param listener
     */
    public AlertDialog getListDialog(Integer title, CharSequence[] items, DialogInterface.OnClickListener listener) {
        // setItems makes a tap call listener with the item index as which and then close the
        // dialog; a null title leaves the dialog untitled. Unlike the builder methods, this
        // returns the created dialog, ready for show.
        MyLog.d(new Throwable(), "getListDialog");

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null) {
            alertDialogBuilder.setTitle(title.intValue());
        }

        alertDialogBuilder.setItems(items, listener);

        return alertDialogBuilder.create();
    }

    public AlertDialog getListDialog(Integer title, List<String> items, DialogInterface.OnClickListener listener) {
        MyLog.d(new Throwable(), "getListDialog");

        // Copies the strings into a CharSequence array in list order, so the indexes passed to
        // listener match positions in items.
        final CharSequence[] csItems = new CharSequence[items.size()];
        int i=0;
        for (String item : items) {
            csItems[i] = item;
            i++;
        }

        return getListDialog(title, csItems, listener);
    }

    /**
     * ダイアログを取得する
     * @param title
     * @param stringsResId
     * @param listener
     * @return
     */
    public AlertDialog getListDialog(Integer title, int[] stringsResId, DialogInterface.OnClickListener listener) {
        // Each id is resolved with ResourceHelper.getString in array order; an empty array gives a
        // dialog with no items.
        MyLog.d(new Throwable(), "getListDialog");
        List<String> items = new ArrayList<String>();
        for (int i=0; i < stringsResId.length; i++) {
            items.add(ResourceHelper.getString(_parent, stringsResId[i]));
        }

        return getListDialog(title, items, listener);
    }

    /**
     * A null checkItem becomes -1, which leaves every item unchecked. Choosing an item calls
     * listener with its index but does not close the dialog by itself, so the listener or a button
     * has to close it.
     */
    public AlertDialog getSingleChoiceDialog(Integer title, CharSequence[] items, Integer checkItem, DialogInterface.OnClickListener listener) {
        MyLog.d(new Throwable(), "showMessageDialog");
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setSingleChoiceItems(items, checkItem == null ? -1 : checkItem, listener);
        return alertDialogBuilder.create();
    }

    public AlertDialog getSingleChoiceDialog(Integer title, List<String> items, Integer checkItem, DialogInterface.OnClickListener listener) {
        MyLog.d(new Throwable(), "showMessageDialog");

        final CharSequence[] csItems = new CharSequence[items.size()];
        int i=0;
        for (String item : items) {
            csItems[i] = item;
            i++;
        }

        return getSingleChoiceDialog(title, csItems, checkItem, listener);
    }

/**
 * The caller supplies the EditText so that okButtonClickListener can read its text. The field is
 * added to a new vertical LinearLayout, so it must not already have a parent; addView throws
 * IllegalStateException otherwise. A non-null defaultText id adds a TextView with that string
 * below the field.
 */
public AlertDialog getInputDialog(
            final EditText editText,
            Integer title, String text, Integer defaultText,
            DialogInterface.OnClickListener okButtonClickListener,
            DialogInterface.OnClickListener cancelButtonClickListener
                             ) {
        LinearLayout layout = new LinearLayout(_parent);
        layout.setOrientation(LinearLayout.VERTICAL);
        editText.setText(text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(editText);
        if (defaultText != null) {
        TextView textView = new TextView(_parent);
            textView.setText(_parent.getString(defaultText));
            layout.addView(textView);
        }

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, okButtonClickListener);
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, cancelButtonClickListener);
        // The dialog is created before the focus listener is attached because the listener needs
        // this AlertDialog's window.
        final AlertDialog alert = alertDialogBuilder.create();

        // When the field gains focus, the window's soft input mode is set to always visible so the
        // keyboard opens with the dialog; losing focus changes nothing.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return alert;
    }


/**
 * Like getInputDialog, but the EditText itself is the dialog view, with no wrapper layout. A null
 * or empty initialText or hint is skipped, leaving whatever the EditText already had. title is
 * unboxed for setTitle(int), so it must be non-null here.
 */
public AlertDialog getSimpleInputDialog(
            final EditText editText,
            Integer title, String initialText, String hint,
            DialogInterface.OnClickListener okButtonClickListener,
            DialogInterface.OnClickListener cancelButtonClickListener
                             ) {
        if (!TextUtils.isEmpty(initialText)) {
            editText.setText(initialText);
        }
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(editText);
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, okButtonClickListener);
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, cancelButtonClickListener);
        final AlertDialog alert = alertDialogBuilder.create();

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return alert;
    }

    /**
     * Both callbacks receive the array that tracks the user's toggles, so the negative button also
     * sees the edited state rather than the original one.
     */
    public interface OnMultiChoiceDialogClickListener {
        void onClickPositiveButton(DialogInterface dialog, int which, boolean[] checkedItems);
        void onClickNegativeButton(DialogInterface dialog, int which, boolean[] checkedItems);
    }

/**
 * title, ok and cancel are plain int resource ids, so there is no null or negative handling here
 * and both buttons are always present.
 */
public AlertDialog.Builder getMultiChoiceDialogBuilder(
        int title, int ok, int cancel,
        CharSequence[] items, boolean[] checkedItems,
        final OnMultiChoiceDialogClickListener listener) {

    // Copying leaves the caller's array unchanged by the dialog. For example, with checkedItems
    // {true,false} and a tap that checks the second row, the positive callback gets {true,true}
    // while checkedItems stays {true,false}.
    final boolean[] dialogChecks = new boolean[checkedItems.length];
    for (int i=0; i < checkedItems.length; i++) {
        dialogChecks[i] = checkedItems[i];
    }

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);

    alertDialogBuilder.setTitle(_parent.getString(title));

    alertDialogBuilder.setMultiChoiceItems(items, dialogChecks,
            new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // which indexes dialogChecks, so items must not be longer than checkedItems.
            dialogChecks[which] = isChecked;
        }
    }
   );

    alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onClickPositiveButton(dialog, which, dialogChecks);
            }
        }
    });

    alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onClickNegativeButton(dialog, which, dialogChecks);
            }
        }
    });

    return alertDialogBuilder;
}

    /**
     * ProgreesDialog を取得する
     * @return
     */
    public ProgressDialog getProgressDialog(Context context){
        // The dialog is created once, with the first context passed. The settings below are
        // applied on every call, so progress returns to 0 with a maximum of 20 each time this
        // method runs, even on the cached dialog.
        if (_barProgressDialog == null) {
            _barProgressDialog = new ProgressDialog(context);
        }

        if (_updateBarHandler == null) {
            _updateBarHandler = new Handler();
        }

        _barProgressDialog.setTitle("Downloading Image ...");
        _barProgressDialog.setMessage("Download in progress ...");
        _barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _barProgressDialog.setProgress(0);
        _barProgressDialog.setMax(20);
        return _barProgressDialog;
    }

    /**
     * Builds a dialog from intro_dialog containing a ViewPager over five intro images, a page
     * indicator, previous and next buttons and a close icon. The dialog is returned unshown, with
     * its window size already fixed from the screen metrics.
     */
    public  Dialog getIntroDialog(final Context context){
        _currentPage = 0;
        final Dialog dialog = new Dialog(context);
        // Touching outside, tapping the close icon and pressing next on the last page all cancel
        // the dialog.
        dialog.setCanceledOnTouchOutside(true);
        // requestWindowFeature has to run before setContentView, because Dialog rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.intro_dialog);

        // 画像ID
        final ArrayList <Integer> imageList = new ArrayList <Integer> ();
        imageList.add(R.drawable.intro01);
        imageList.add(R.drawable.intro02);
        imageList.add(R.drawable.intro03);
        imageList.add(R.drawable.intro04);
        imageList.add(R.drawable.intro05);

        // View Pagerにアダプタをセット
        final IntroPagerAdapter adapter = new IntroPagerAdapter(context, imageList);
        final ViewPager myPager = (ViewPager)dialog.findViewById(R.id.viewPager);
        myPager.setAdapter(adapter);

        final Button nextButton = (Button)dialog.findViewById(R.id.button_next);
        nextButton.setText(R.string.btn_next);

        final Button prevButton = (Button)dialog.findViewById(R.id.button_prev);
        final ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator)dialog.findViewById(R.id.indicator);
        // The indicator count comes from the adapter while the button logic uses imageList.size();
        // both refer to the same image list.
        viewPagerIndicator.setCount(adapter.getCount());

        // onPageSelected fires on page changes, not for the first page at open. Until the first
        // change, the previous button and indicator keep the state the layout gives them, and next
        // shows the btn_next text set above.
        myPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                viewPagerIndicator.setCurrentPosition(position);
                if (position == 0) {
                    prevButton.setVisibility(View.GONE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
                // With five images the last index is 4, and on that page next shows btn_close.
                if (position == imageList.size() - 1) {
                    nextButton.setText(R.string.btn_close);
                } else {
                    nextButton.setText(R.string.btn_next);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // On the last page next closes the dialog. Otherwise it scrolls one page forward
               // with animation, which triggers onPageSelected to update the buttons and
               // indicator.
               if (myPager.getCurrentItem() == imageList.size() - 1) {
                    dialog.cancel();
                } else {
                    myPager.setCurrentItem(myPager.getCurrentItem() + 1, true);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first page prev does nothing, so repeated taps cannot move below index 0.
                if (myPager.getCurrentItem() != 0) {
                    myPager.setCurrentItem(myPager.getCurrentItem() - 1, true);
                }
            }
        });

        ImageView buttonCancel = (ImageView)dialog.findViewById(R.id.button_close);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Window dialogWindow = dialog.getWindow();

        final DisplayMetrics fMetrics = context.getResources().getDisplayMetrics();
        double percent = 0.9;
        // Both sides start at 90% of the screen, truncated to int.
        int dialogHeight = (int) (fMetrics.heightPixels * percent);
        int dialogWidth = (int) (fMetrics.widthPixels * percent);

        // 画像の縦横比 (720x1200) に合わせる
        if (dialogHeight > dialogWidth) {
            // Portrait case: the height is kept and the width is derived from the 720:1200 ratio.
            // On a 1080 by 1920 screen the start is 972 by 1728, and the width becomes 720 * 1728
            // / 1200 = 1036.8, truncated to 1036.
            dialogWidth = (int)(720f * dialogHeight / 1200);
        }else if (dialogWidth > dialogHeight){
            // Landscape case: the height is derived from the width, then falls back to 90% of the
            // screen height when it is taller than the screen. On a 1920 by 1080 screen the start
            // is 1728 wide by 972 high; 1200 * 1728 / 720 = 2880 exceeds 1080, so the height
            // returns to 972 and the width stays 1728.
            dialogHeight = (int)(1200f * dialogWidth / 720);
            if (dialogHeight > fMetrics.heightPixels)
                dialogHeight = (int) (fMetrics.heightPixels * percent);
        }else{
            // This branch runs only when both sides are exactly equal; the window then takes a
            // fixed 720 by 1200 pixels regardless of screen size.
            dialogHeight = 1200;
            dialogWidth = 720;
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // サイズを指定
        lp.height = dialogHeight;
        lp.width = dialogWidth;
        // Setting the attributes after setContentView applies the computed pixel size to this
        // dialog's window.
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    /**
     * 「今後表示しない」チェックボックス有りのシンプルダイアログを表示する
     * @param titleId
     * @param messageId
     * @param spId
     */
    public void showSimpleCheckboxDialog(Integer titleId, Integer messageId, final int spId) {
        // The preference behind spId defaults to true, so the dialog keeps appearing until the
        // user closes it with the box ticked. Then false is stored and committed, and later calls
        // show nothing. Closing without ticking, or dismissing with back, leaves the preference
        // unchanged. Only a close button is shown, the box starts unchecked, and a null messageId
        // gives no message text.
        final ResourceHelper resHelper = ResourceHelper.getInstance();

        if (resHelper.getBooleanFromSp(spId, true)) {
            showDialog(getCheckBoxDialogBuilder(
                    titleId,
                    messageId,
                    R.string.dont_display_from_next,
                    R.string.btn_close, null, null,
                    new OnCheckBoxDialogClickListener() {
                        @Override
                        public void onClickPositiveButton(DialogInterface dialog,
                                int which, boolean isChecked) {
                            if (isChecked) {
                                // Both calls run only when the box is ticked at the moment the
                                // close button is pressed.
                                resHelper.putToSp(spId, false);
                                resHelper.commitSp();
                            }
                            dialog.cancel();
                        }

                        @Override
                        public void onClickNeutralButton(DialogInterface dialog,
                                int which, boolean isChecked) {

                        }

                        @Override
                        public void onClickNegativeButton(DialogInterface dialog,
                                int which, boolean isChecked) {
                            dialog.cancel();
                        }

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {

                        }
                    }, false));
        }
    }

    /**
     * リワードダイアログを表示する
     */
    public void showRewardDialog() {
        // The event is tracked on every call, including when the dialog is reused or already
        // showing.
        GoogleAnalyticsHelper.getInstance().trackEvent(R.string.tr_cate_system_event, R.string.tr_action_show_dialog, "reward");

        // The dialog, its listener and its window size are set up once per helper; later calls
        // only show the same instance again.
        if (_rewardDialog == null) {
            _rewardDialog = new RewardDialog(_parent);
            _rewardDialog.setListener(new RewardDialog.OnClickListener() {
                @Override
                public void onClickReward() {
                    // The reward button hands off to the shared AdManager instance; the dialog is
                    // not closed here, closeRewardDialog does that.
                    AdManager.getInstance().showReward();
                }
            });

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // copyFrom keeps the window's existing attributes, and only width and height are
            // overridden: full width, with height wrapping the content.
            params.copyFrom(_rewardDialog.getWindow().getAttributes());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            _rewardDialog.getWindow().setAttributes(params);
        }
        _rewardDialog.show();
    }

    /**
     * リワードダイアログを閉じる
     */
    public void closeRewardDialog() {
        // Does nothing when the dialog was never created or is not currently showing.
        if (_rewardDialog != null && _rewardDialog.isShowing()) {
            _rewardDialog.dismiss();
        }
    }

    /**
     * Google Playへ誘導するためにOnClickListener
     * @param url
     */
    public DialogInterface.OnClickListener getGotoGooglePlayListener(final String url){
        // Unlike getGoToGooglePlayListener, this is a plain DialogInterface listener that opens
        // url with ACTION_VIEW directly. When startActivity throws, for example
        // ActivityNotFoundException because no app can handle the URL, the exception is reported
        // through FirebaseCrash and printed, and the click has no other effect.
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // Google Playへ遷移する
                    _parent.startActivity(intent);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }

            }
        };
    }
}
