/*
 * Fills the DownloadsActivity view fields from the laid-out views and clears them again, after the
 * BaseActivity binder has handled the fields it owns. bind looks up each of six ids, fails if one
 * is missing, and casts the found view to the field's declared type. unbind nulls the same six
 * fields so the activity stops holding its views.
 */
package za.co.lannelor.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import za.co.lannelor.R;

public class DownloadsActivity$$ViewBinder<T extends za.co.lannelor.ui.DownloadsActivity> extends za.co.lannelor.ui.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Runs first so the base class fields are bound before this class's own.
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws, quoting this description, when the id is absent from the activity's
    // layout, so that layout must contain every id used here.
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = finder.castView(view, R.id.progress_layout, "field 'mProgressLayout'");
    view = finder.findRequiredView(source, R.id.empty_list_view, "field 'mEmptyListView'");
    target.mEmptyListView = finder.castView(view, R.id.empty_list_view, "field 'mEmptyListView'");
    view = finder.findRequiredView(source, R.id.list_header_title, "field 'listHeaderTitle'");
    target.listHeaderTitle = finder.castView(view, R.id.list_header_title, "field 'listHeaderTitle'");
    view = finder.findRequiredView(source, R.id.list_header_btn, "field 'listHeaderBtn'");
    target.listHeaderBtn = finder.castView(view, R.id.list_header_btn, "field 'listHeaderBtn'");
    view = finder.findRequiredView(source, R.id.list_header, "field 'listHeader'");
    target.listHeader = finder.castView(view, R.id.list_header, "field 'listHeader'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // This clears the same set of fields that bind fills, so a new bound field must be added to
    // both methods.
    target.mListView = null;
    target.mProgressLayout = null;
    target.mEmptyListView = null;
    target.listHeaderTitle = null;
    target.listHeaderBtn = null;
    target.listHeader = null;
  }
}
