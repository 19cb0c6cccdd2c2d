package com.sysalin.library.read;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysalin.epub.epubreader.R;

import java.util.Locale;

/**
 * Displays the status line on the bottom of the reader screen.
 */
public class StatusLine {

    /**
     * Provides the current display mode.
     */
    public interface ModeProvider {
        int getMode();
    }

    private final TextView statusText;
    private final SeekBar progressBar;
    private final TextView chapterText;
    private final View container;
    private final Locale locale;
    private final Resources resources;
    private final ModeProvider modeProvider;

    /**
     * False until the first update; render does nothing before that, because labels and counts are
     * still unset.
     */
    private boolean ready;
    private int textDirection = 0;

    private String primaryLabel;
    private String secondaryLabel;
    private float progressPercent;
    private int spineNumber;
    private int lastSpineNumber;
    private int spineCount;
    private float percentRead;
    private int bookPage;
    private int bookPageCount;
    private int chapterPage;
    private int chapterPageCount;
    private String bookTitle;
    private String chapterName;

    public StatusLine(TextView statusText, TextView chapterText, SeekBar progressBar,
                      View container, Locale locale, Resources resources,
                      ModeProvider modeProvider) {

        this.statusText = statusText;
        this.chapterText = chapterText;
        this.progressBar = progressBar;
        this.container = container;
        this.locale = locale;
        this.resources = resources;
        this.modeProvider = modeProvider;
        ready = false;
    }

    public void setDirection(String direction) {
        // Case-sensitive: only exactly "rtl" gives 1, and null or any other value gives 0.
        this.textDirection = "rtl".equals(direction) ? 1 : 0;
    }

    /**
     * Queues the runnable on the status view's UI thread, so callers on other threads can update
     * these views.
     */
    public void post(Runnable runnable) {
        statusText.post(runnable);
    }

    public void update(String primaryLabel, String secondaryLabel, float progressPercent,
                       int spineNumber, int lastSpineNumber, int spineCount, float percentRead,
                       int bookPage, int bookPageCount, int chapterPage, int chapterPageCount) {

        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.progressPercent = progressPercent;
        this.spineNumber = spineNumber;
        this.lastSpineNumber = lastSpineNumber;
        this.spineCount = spineCount;
        this.percentRead = percentRead;
        this.bookPage = bookPage;
        this.bookPageCount = bookPageCount;
        this.chapterPage = chapterPage;
        this.chapterPageCount = chapterPageCount;
        ready = true;
        render();
    }

    public void setLabels(String bookTitle, String chapterName) {
        this.bookTitle = bookTitle;
        this.chapterName = chapterName;
    }

    public void render() {

        if (!ready)
            return;

        // The chosen label is a format pattern that always gets the same eight values in this
        // order: spine, last spine, spine count, percentRead, book page, book page count, chapter
        // page, chapter page count. Patterns must refer to them by position, and percentRead is a
        // float, so an integer specifier there throws IllegalFormatConversionException.
        String label = null;

        // Mode 0 shows the book title and the primary label and hides the seek bar. Any other mode
        // shows the chapter name, the secondary label and the seek bar.
        switch (modeProvider.getMode()) {
            case 0:
                label = primaryLabel;
                chapterText.setText(bookTitle);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                label = secondaryLabel;
                chapterText.setText(chapterName);
                progressBar.setVisibility(View.VISIBLE);
                // The cast truncates, so 42.7 becomes progress 42.
                progressBar.setProgress((int)progressPercent);
        }

        // Update the status text.
        statusText.setText(String.format(
                locale, label,
                spineNumber, lastSpineNumber, spineCount, percentRead,
                bookPage, bookPageCount, chapterPage, chapterPageCount)
        );
        statusText.setTextColor(resources.getColor(R.color.bottom_status_line_text_color));

        // Adjust the background image to indicate how much has been read.
        LayerDrawable drawable = (LayerDrawable) container.getBackground();
        // The container background must be a LayerDrawable with at least two layers; layer 1 is
        // the read-progress layer.
        Drawable progressDrawable = drawable.getDrawable(1);
        // Drawable levels run from 0 to 10000, so a percentage from 0 to 100 spans the full range:
        // 37.5 becomes level 3750.
        progressDrawable.setLevel((int) (percentRead * 100.0f));
    }

    public String describeBookmark(int layout) {

        String namePattern = null;

        // Layout 2, or a null or empty chapter name, selects the no-chapter pattern.
        if (layout != 2 && chapterName != null && chapterName.length() != 0)
            namePattern = resources.getString(R.string.bookmark_annotation_default_chapter_name);
        else
            namePattern = resources.getString(R.string.bookmark_annotation_default_no_chapter_name);

        // The argument positions are fixed for both patterns. In layout 2, the fourth and fifth
        // values become spineNumber and spineCount instead of bookPage and bookPageCount.
        return String.format(
                locale, namePattern,
                chapterName,
                chapterPage,
                chapterPageCount,
                layout != 2 ? bookPage : spineNumber,
                layout != 2 ? bookPageCount : spineCount,
                bookTitle
        );

    }

}
