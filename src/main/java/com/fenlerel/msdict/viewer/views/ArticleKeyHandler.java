/*
 * Handles D-pad and Enter keys in an article by moving a selection between the links and elements
 * of the article's DocumentView, and by opening the selected link or looking up the selected word.
 * handleKey stores the article view in a field for the length of one call so that the focus
 * helpers can reach it, then clears it. Each focus helper moves the caret one position at a time
 * and stops at the first position where selectLinkAt can select something. When the search runs
 * off the document, the old selection is restored. Up and down then fall back to the parent's line
 * scrolling.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.WordInfo;
import com.fenlerel.document.DocumentView;

public class ArticleKeyHandler extends KeyNavigationHandler
{
    /**
     * Set only while handleKey runs and nulled before it returns; every focus helper reads it, so
     * the helpers work only when called from inside handleKey.
     */
    ArticleView articleView;

    public ArticleKeyHandler() {}

    @Override
    public boolean handleKey(int keyCode, KeyEvent keyEvent, ArticleView articleView)
    {
        boolean rc = true;

        this.articleView = articleView;
        DocumentView docView = articleView.getDocView();

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts only on a non-empty selection; with none, rc is false and the key is
                // left to other handlers.
                if (docView.getSelectionLength() > 0)
                {
                    DocumentView.Element element = docView.getLinkAt(docView.getSelectionStart());
                    // The link is followed only when the element at the selection start covers
                    // exactly the selection and carries a link. Any other selection, such as a
                    // plain element chosen by selectLinkAt, is looked up as a word instead.
                    if (element != null && element.start == docView.getSelectionStart() && element.length == docView.getSelectionLength() && element.link != null)
                        articleView.selectLink(element.link);
                    else {
                        String selectedWord = docView.getText(docView.getSelectionStart(), docView.getSelectionLength(), false);
                        WordInfo word = new WordInfo();
                        word = docView.getWordInfo(docView.getSelectionStart(), word);
                        // Field 3 of the word info found at the selection start is passed along as
                        // the heading word.
                        String headingWord = word.getField(3);
                        articleView.selectWord(selectedWord, headingWord);
                    }
                } else
                    rc = false;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                rc = focusLinkAfter();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                rc = focusNextLink();
                // When no link is found below, the key scrolls lines instead, one more line than
                // the repeat count.
                if (!rc) rc = moveDown(keyEvent.getRepeatCount(), docView);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                rc = focusLinkBefore();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                rc = focusPreviousLink();
                if (!rc) rc = moveUp(keyEvent.getRepeatCount(), docView);
                break;
            default:
                rc = false;
                break;
        }

        this.articleView = null;

        return rc;
    }

    /**
     * With no selection, starts from the last link. Otherwise it puts the caret at the selection
     * start, moves one line up, and walks backward until an element other than the current one is
     * selected. It returns false if the line move or the walk hits the document start, so
     * handleKey then scrolls.
     */
    boolean focusPreviousLink()
    {
        boolean updated;
        DocumentView docView = articleView.getDocView();

        if (docView.getSelectionLength() == 0)
            updated = focusLastLink();
        else
        {
            int pos = docView.getSelectionStart();
            docView.setCaret(pos, false);
            updated = docView.moveLineUp(1, false);
            do {
                {
                    if (!updated)
                        break;
                    // A `continue` in this do-while jumps to the `while (updated)` test, so a
                    // failed moveBackward ends the search.
                    updated = selectLinkAt(docView.getCaretPosition());
                    if (!updated)
                    {
                        updated = docView.moveBackward(1, false);
                        continue;
                    }
                    // Moving up a line can land inside the element already selected, for example
                    // one that spans two lines. Such a hit has the old start, so the walk goes on
                    // past it.
                    if (docView.getSelectionStart() != pos)
                        break;
                    updated = docView.moveBackward(1, false);
                }
            } while (updated);
            // The caret was moved away during the search, so the element at the old start is
            // reselected to keep the old selection visible.
            if (!updated)
                selectLinkAt(pos);
        }
        return updated;
    }

    /**
     * Prefers a link at pos and otherwise takes any element there, so focus can stop on non-link
     * elements. It sets the caret to the element start and then to its end with the flag true, so
     * the selection covers start to start + length. For example, an element at 40 with length 6
     * selects 40..46.
     */
    boolean selectLinkAt(int pos)
    {
        DocumentView docView = articleView.getDocView();

        DocumentView.Element element = docView.getLinkAt(pos);
        if (element == null)
        {
            element = docView.getElementAt(pos);
            if (element == null)
                return false;
        }
        docView.setCaret(element.start, false);
        docView.setCaret(element.start + element.length, true);
        return true;
    }

    /**
     * Mirror of focusPreviousLink: from the selection start it moves one line down and walks
     * forward until an element with a different start is selected, or restores the old selection
     * and returns false.
     */
    boolean focusNextLink()
    {
        boolean updated;
        DocumentView docView = articleView.getDocView();

        if (docView.getSelectionLength() == 0)
            updated = focusFirstLink();
        else
        {
            int pos = docView.getSelectionStart();
            docView.setCaret(pos, false);
            updated = docView.moveLineDown(1, false);
            do {
                {
                    if (!updated)
                        break;
                    updated = selectLinkAt(docView.getCaretPosition());
                    if (!updated)
                    {
                        updated = docView.moveForward(1, false);
                        continue;
                    }
                    if (docView.getSelectionStart() != pos)
                        break;
                    updated = docView.moveForward(1, false);
                }
            } while (updated);
            if (!updated)
                selectLinkAt(pos);
        }
        return updated;
    }

    /**
     * Starts at the selection end and steps forward before each test, so the first position
     * checked is end + 1. When the document end is reached, the original selection is reselected
     * and false is returned.
     */
    boolean focusLinkAfter()
    {
        DocumentView docView = articleView.getDocView();
        boolean updated;

        int pos1 = docView.getSelectionStart();
        if (docView.getSelectionLength() != 0)
        {
            int pos2 = docView.getSelectionStart() + docView.getSelectionLength();
            docView.setCaret(pos2, false);
            do {
                {
                    updated = docView.moveForward(1, false);
                    if (!updated)
                        break;
                    updated = selectLinkAt(docView.getCaretPosition());
                }
            }
            while (!updated);
            if (!updated)
                selectLinkAt(pos1);
        } else
        {
            updated = focusFirstLink();
        }
        return updated;
    }

    boolean focusLinkBefore()
    {
        DocumentView docView = articleView.getDocView();

        int pos1 = docView.getSelectionStart();
        boolean updated;
        if (docView.getSelectionLength() != 0)
        {
            int pos2 = docView.getSelectionStart();
            docView.setCaret(pos2, false);
            do
                {
                    updated = docView.moveBackward(1, false);
                    if (!updated)
                        break;
                    updated = selectLinkAt(docView.getCaretPosition());
                }
            while (!updated);
            if (!updated)
                selectLinkAt(pos1);
        } else
            updated = focusLastLink();
        return updated;
    }

    /**
     * Starts at the last position and steps back before testing, so the last position itself is
     * never checked. It returns false when no element is found before the document start, leaving
     * the caret at the start.
     */
    boolean focusLastLink()
    {
        DocumentView docView = articleView.getDocView();

        docView.setCaret(docView.getLastPosition(), false);
        boolean updated;
        do {
                updated = docView.moveBackward(1, false);
                if (!updated)
                    break;
                updated = selectLinkAt(docView.getCaretPosition());
        }
        while (!updated);
        return updated;
    }

    boolean focusFirstLink()
    {
        DocumentView docView = articleView.getDocView();

        docView.setCaret(docView.getFirstPosition(), false);
        boolean updated;
        do {
                updated = docView.moveForward(1, false);
                if (!updated)
                    break;
                updated = selectLinkAt(docView.getCaretPosition());
        }
        while (!updated);
        return updated;
    }
}
