/*
 * Builds the navigation drawer's rows from the dictionary, edition and purchase state, and renders
 * them as list views. rebuild replaces the row list in a fixed order and notifies the list.
 * getView picks a separator or item layout by row type, gives the upgrade row its label and bold
 * style, and colours the row at selectedIndex. getItemId returns the id given to each row.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced wholesale by rebuild, so a list passed to the two-argument constructor is dropped
     * on the first rebuild.
     */
    private List<ListItem> items;
    /**
     * A list position compared against getView's position; rebuild does not adjust it when the
     * rows change.
     */
    private int selectedIndex;
    /**
     * Set only when the upgrade row is added and read by getView for that row; a rebuild that adds
     * no upgrade row leaves the old value.
     */
    private String premiumLabel;

    public DrawerAdapter(Context context) {
        // The two-argument constructor builds no rows; this one builds them right away.
        this(context, new ArrayList<ListItem>());
        rebuild();
    }

    public DrawerAdapter(Context context, List<ListItem> items) {
        this.items = items;
        this.context = context;
    }

    private void addDictionaryItem(DictionaryManager dm) {
        String tag = dm.getLocaleTag();
        // Uses the dictionary's locale tag as the label, or the generic dictionary string when
        // there is none.
        String entry = tag == null ? getString(R.string.drawer_dictionary) : tag;

        items.add(new DrawerItem(entry, 0, 101));
    }

    private void addUpgradeItem(boolean proFile, boolean pro, DictionaryManager dm) {
        boolean premiumDict = false;
        // premiumDict is true when a second dictionary exists and is bundled, and the user is
        // neither premium nor subscribed.
        if (dm.getDictionaries().length > 1) {
            DictionaryInfo dInfo = dm.getDictionaries()[1];

            premiumDict = !MSDictApp.isPremiumUser(context) && !MSDictApp.isSubscribedUser(context) &&
                    dInfo.isBundled();
        }
        // The upgrade row appears when the user has neither premium nor subscription, when an
        // edition with ads lacks a billing entitlement, or when premiumDict holds.
        if (!(proFile || pro) || (!MSDictApp.isAdFreeEdition(context) && !BillingManager.checkEntitlement(context))|| premiumDict) {

            // Later checks override earlier ones, so the thesaurus label wins over all. For
            // example, a freemium edition with ads and no thesaurus gets the remove-ads label.
            premiumLabel = getString(R.string.drawer_get_full);
            if (dm.isPremium()) {
                premiumLabel = getString(R.string.drawer_go_premium);
            }
            if (MSDictApp.isFreemiumEdition(context)) {
                premiumLabel = getString(R.string.menu_premium_upgrade);
            }
            if (!MSDictApp.isAdFreeEdition(context)) {
                premiumLabel = getString(R.string.menu_remove_ads);
            }
            if (MSDictApp.isThesaurusAvailable(context)) {
                premiumLabel = getString(R.string.menu_get_thesaurus_ah);
            }
            items.add(new DrawerItem(premiumLabel,
                    0,
                    104));
        }
    }

    private void addContentsItem(DictionaryManager dm) {
        if (dm.hasContent()) {
            items.add(new DrawerItem(getString(R.string.drawer_contents), 0, 102));
        }
    }

    private void addAboutItem() {
        items.add(new DrawerItem(getString(R.string.drawer_about), 0, 503));
    }

    private void addFavoritesItem() {
        items.add(new DrawerItem(getString(R.string.drawer_favorites), 0, 202));
    }

    private void addHelpItem() {
        items.add(new DrawerItem(getString(R.string.drawer_help), 0, 502));
    }

    private void addHomeItem() {
        items.add(new DrawerItem(getString(R.string.drawer_home), 0, 100));
    }

    private void addInviteItem() {
        items.add(new DrawerItem(getString(R.string.invite_friends), 0, 402));
    }

    private void addRecentItem() {
        items.add(new DrawerItem(getString(R.string.drawer_recent), 0, 201));
    }

    private void addSeparator() {
        // Separators are header rows with an empty title; getView disables them so they cannot be
        // focused or clicked.
        items.add(new HeaderItem("", 0));
    }

    private void addWordDayItem() {
        items.add(new DrawerItem(getString(R.string.drawer_word_day), 0, 301));
    }

    private void addSettingsItem() {
        items.add(new DrawerItem(getString(R.string.drawer_settings), 0, 501));
    }

    public void rebuild() {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        boolean proFile = MSDictApp.isPremiumUser(context);
        boolean pro = MSDictApp.isSubscribedUser(context);

        items = new ArrayList<ListItem>();

        // The upgrade entry, when present, is at position 0; getView draws it in bold.
        addUpgradeItem(proFile, pro, dm);
        addHomeItem();
        addDictionaryItem(dm);
        addContentsItem(dm);
        addFavoritesItem();
        addRecentItem();
        addSeparator();
        addWordDayItem();
        addInviteItem();
        addSettingsItem();
        addSeparator();
        addHelpItem();
        addAboutItem();

        // Lets attached list views redraw with the new rows.
        notifyDataSetChanged();
    }
    
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    public String getString(int id) {
        return context.getString(id);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        ListItem entry = (ListItem) getItem(pos);
        return entry.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ListItem item = (ListItem) getItem(position);
        int layout = R.layout.drawer_list_item;
        String text = item.getTitle();

        switch (item.getType()) {
            case TYPE_HEADER:
                layout = R.layout.drawer_list_separator;
                break;
            case TYPE_ITEM:
                layout = R.layout.drawer_list_item;
                if (item.getId() == 104) {
                    // The upgrade row shows premiumLabel as set by the last rebuild.
                    text = premiumLabel;
                }
                break;
            default:
                break;
        }

        View view = inflater.inflate(layout, parent, false);
        TextView textView;
        ImageView imageView;

        if (item.getType().equals(ListItem.ItemType.TYPE_HEADER)) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
        } else {
            textView = (TextView) view.findViewById(R.id.drawer_title);
            imageView = (ImageView) view.findViewById(R.id.drawer_icon);

            if (textView != null) {
                textView.setText(text);
                if (item.getId() == 104) {
                    textView.setTypeface(null, Typeface.BOLD);
                }
                // With promotions enabled, the upgrade row keeps its layout colour instead of the
                // selection colour.
                if (item.getId() != 104 || !Notificator.isPromoEnabled(view.getContext())) {
                    if (position == getSelectedIndex()) {
                        // context must be an Activity here, since it is cast for the row colours
                        // and the icon.
                        textView.setTextColor(DrawableFactory.getDrawerTextSelectedColor((Activity)context));
                        if (imageView != null) {
                            imageView.setSelected(true);
                        }
                    } else {
                        textView.setTextColor(DrawableFactory.getDrawerTextColor((Activity)context));
                        if (imageView != null) {
                            imageView.setSelected(false);
                        }
                    }
                }
            }

            if (imageView != null) {
                imageView.setImageDrawable(DrawableFactory.getDrawerIconState((Activity)context, item.getId()));
            }
        }

        return view;

    }
}
