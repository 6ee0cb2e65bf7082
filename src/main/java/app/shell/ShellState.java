/*
 * Read-only accessors for a shell's decor recycler, footer view, header rules, swipe list, banner
 * panel and root view; it declares no setters.
 */
package app.shell;

import app.model.ModerationRules;

import recycler.RecyclerHost;

import root.RootView;

import com.pelnevo.forum.ui.SwipeLayout;

import banner.BannerView;

import footer.FooterView;

public interface ShellState {
   RecyclerHost getDecor();

   FooterView getFooterView();

   ModerationRules getHeader();

   SwipeLayout getList();

   BannerView getPanel();

   RootView getRootView();
}
