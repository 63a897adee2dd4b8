/*
 * Default key handling for the article view: Enter opens a link at the selection start, left and
 * right scroll horizontally, and up and down scroll by lines. The key repeat count scales each
 * move. The returned flag tells the caller whether the key was used.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.document.DocumentView;

public class KeyNavigationHandler implements KeyHandler
{
    /**
     * Horizontal scroll amount per key event, multiplied by repeatCount + 1: a first press scrolls
     * 20 and the fifth repeat (count 4) scrolls 100.
     */
    protected final int step = 20;

    public KeyNavigationHandler() {}

    @Override
    public boolean handleKey(int keyCode, KeyEvent keyEvent, ArticleView articleView)
    {
        boolean rc = false;

        DocumentView docView = articleView.getDocView();

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                {
                if (docView.getSelectionLength() > 0)
                {
                    DocumentView.Element element = docView.getLinkAt(docView.getSelectionStart());
                    if (element != null && element.link != null)
                        articleView.selectLink(element.link);
                }
                // Enter is reported as handled even when there is no selection or no link under
                // it.
                rc = true;
                break;
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                rc = scrollRight(keyEvent.getRepeatCount(), docView);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                rc = moveDown(keyEvent.getRepeatCount(), docView);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                rc = scrollLeft(keyEvent.getRepeatCount(), docView);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                rc = moveUp(keyEvent.getRepeatCount(), docView);
                break;
        }

        return rc;
    }

    protected boolean scrollLeft(int repeatCount, DocumentView docView) {
        // True only when scrollHorizontally reports a non-zero amount, meaning the view actually
        // moved.
        return docView.scrollHorizontally((repeatCount + 1) * step) != 0;
    }

    protected boolean scrollRight(int repeatCount, DocumentView docView) {
        return docView.scrollHorizontally((repeatCount + 1) * -step) != 0;
    }

    /**
     * Scrolls up until scrollUp fails or repeatCount + 1 scrolls have been done. With repeatCount
     * 2, the counter goes 2, 1, 0, which gives three scrolls. It returns true if at least one
     * scroll happened.
     */
    protected boolean moveUp(int repeatCount, DocumentView docView)
    {
        boolean rc = false;
        while (docView.scrollUp(true, false))
        {
            if (repeatCount-- <= 0)
            {
                rc = true;
                break;
            } else
                rc = true;

        }
        return rc;
    }

    /**
     * Same counting as moveUp, scrolling down.
     */
    protected boolean moveDown(int repeatCount, DocumentView docView)
    {
        boolean rc = false;
        while(docView.scrollDown(true, false))
        {
            if (repeatCount-- <= 0)
            {
                rc = true;
                break;
            } else
                rc = true;

        }
        return rc;
    }
}
