/*
 * Declares what a shell host exposes: accessors for its banner, footer, toolbar rules, recycler,
 * root and swipe layout, a reset call, and a theme setter that takes a Message.
 */
package app.shell;

import app.model.ModerationRules;

import message.Message;

import recycler.RecyclerHost;

import root.RootView;

import com.pelnevo.forum.ui.SwipeLayout;

import banner.BannerView;

import footer.FooterView;

public interface ShellHost {
   BannerView getBanner();

   FooterView getFooter();

   ModerationRules getToolbar();

   void reset();

   RecyclerHost getRecycler();

   RootView getRoot();

   void setTheme(Message theme);

   SwipeLayout getSwipeLayout();
}
