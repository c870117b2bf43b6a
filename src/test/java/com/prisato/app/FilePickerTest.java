/*
 * Checks how MainActivity answers the WebView's file chooser. Every onShowFileChooser call must be
 * answered exactly once on its callback, with the picked URIs filtered by accept type, scheme and
 * duplicates and capped in number. The shadowed parseResult returns only the single data URI, so
 * any test that receives several URIs, or a URI other than the data one, shows that the activity
 * reads the ClipData itself. A small provider under the "docs" authority supplies MIME types based
 * on file endings.
 */
package com.prisato.app;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_SAVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilePickerTest.PickerResult.class)
public class FilePickerTest {
  private MainActivity activity;
  private WebView web;
  private WebChromeClient chrome;
  /**
   * Collects every value passed to the callbacks the tests hand over, so its size shows how many
   * times a callback was answered.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  /** The WebView provider's part: it reads the single data URI alone, never the clip. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class PickerResult {
    @Implementation
    public static Uri[] parseResult(int code, Intent data) {
      // Returns null for anything other than a successful result with a data URI, exactly as for a
      // cancelled pick.
      if (code != Activity.RESULT_OK || data == null || data.getData() == null) return null;
      return new Uri[] {data.getData()};
    }
  }

  /** The documents provider: a file's type is its name's ending. */
  public static class Documents extends ContentProvider {
    public boolean onCreate() {
      return true;
    }

    /**
     * The type comes from the ending of the last path segment alone. For example, b.pdf is
     * application/pdf, a.png is image/png and c.txt is text/plain.
     */
    public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "text/plain";
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void launch() {
    ShadowContentResolver.registerProviderInternal("docs", new Documents());
    activity = Host.launch().get();
    web = Host.web(activity);
    chrome = shadowOf(web).getWebChromeClient();
  }

  private static Uri doc(String name) {
    return Uri.parse("content://docs/" + name);
  }

  /**
   * Opens the chooser and checks that it was wrapped in a system chooser intent. It then answers
   * with the first URI as the data and all URIs in the clip, as a multi-select picker does.
   * Finally it asserts the callback fired exactly once and returns that answer. At least one URI
   * is required, because picked[0] is read.
   */
  private Uri[] pick(int mode, String[] accept, Uri... picked) {
    answers.clear();
    assertTrue(chrome.onShowFileChooser(web, answers::add, Host.params(mode, accept)));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent data = new Intent().setData(picked[0]);
    ClipData clip = ClipData.newRawUri(null, picked[0]);
    for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
    data.setClipData(clip);
    activity.onActivityResult(FilePicker.REQUEST, Activity.RESULT_OK, data);
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  @Test
  public void pickerAnswersWithMatchingContent() {
    Uri[] chosen = pick(MODE_OPEN_MULTIPLE, new String[] {"image/*"}, doc("b.pdf"), doc("a.png"));
    assertArrayEquals(new Uri[] {doc("a.png")}, chosen);
  }

  @Test
  public void refusedOutsideInternalPagesAndForSaving() {
    // MODE_SAVE is answered with null. After the history moves to an outside page, MODE_OPEN is
    // answered with null as well, and neither call starts a chooser.
    assertTrue(chrome.onShowFileChooser(web, answers::add, Host.params(MODE_SAVE)));
    shadowOf(web).pushEntryToHistory("https://otro.example/");
    assertTrue(chrome.onShowFileChooser(web, answers::add, Host.params(MODE_OPEN)));
    assertEquals(2, answers.size());
    assertNull(answers.get(0));
    assertNull(answers.get(1));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void acceptListMatchesExtensionWildcardAndAny() {
    assertArrayEquals(new Uri[] {doc("b.pdf")},
        pick(MODE_OPEN_MULTIPLE, new String[] {".pdf, image/jpeg"}, doc("a.png"), doc("b.pdf")));
    assertArrayEquals(new Uri[] {doc("a.png"), doc("c.txt")},
        pick(MODE_OPEN_MULTIPLE, new String[] {"text/*", "*/*"}, doc("a.png"), doc("c.txt")));
  }

  @Test
  public void skipsNonContentAndDuplicatesThenCaps() {
    // The file URI is dropped and the repeated a.png is kept once. MODE_OPEN keeps only the first
    // pick, and 20 picks are cut down to 16.
    assertArrayEquals(new Uri[] {doc("a.png"), doc("b.png")},
        pick(MODE_OPEN_MULTIPLE, null,
            Uri.parse("file:///sdcard/x.png"), doc("a.png"), doc("a.png"), doc("b.png")));
    assertArrayEquals(new Uri[] {doc("a.png")}, pick(MODE_OPEN, null, doc("a.png"), doc("b.png")));
    Uri[] many = new Uri[20];
    for (int i = 0; i < many.length; i++) many[i] = doc(i + ".png");
    assertEquals(16, pick(MODE_OPEN_MULTIPLE, null, many).length);
  }

  @Test
  public void eachCallbackIsAnsweredOnce() {
    List<Uri[]> first = new ArrayList<>();
    // This callback is left unanswered; opening the next chooser answers it with null before the
    // new pick is delivered.
    chrome.onShowFileChooser(web, first::add, Host.params(MODE_OPEN));
    pick(MODE_OPEN, null, doc("a.png"));
    assertEquals(1, first.size());
    assertNull(first.get(0));
    // A result that arrives with no pending callback, and a later page start, answer nobody, so
    // each list keeps exactly one entry.
    activity.onActivityResult(FilePicker.REQUEST, Activity.RESULT_OK, new Intent());
    shadowOf(web).getWebViewClient().onPageStarted(web, Host.HOME, null);
    assertEquals(1, answers.size());
    assertEquals(1, first.size());
  }
}
