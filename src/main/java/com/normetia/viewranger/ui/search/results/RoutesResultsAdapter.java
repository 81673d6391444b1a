/*
 * Backs a paged list of route search results with one optional footer row. Route rows use view
 * type 11. The footer sits at the last position and shows, in order of priority, a general error
 * (2), a connection error (3), a load-more row (1) or a no-results message (4), chosen from four
 * flags that RoutesResultsFragment sets. getItemCount and getItemViewType read the same flags, so
 * the extra row exists exactly when one flag is on. A flag change redraws the whole list; the
 * three error-style flags do so through a delayed retry.
 */
package com.normetia.viewranger.ui.search.results;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;

public class RoutesResultsAdapter extends RecyclerView.Adapter<RoutesResultsAdapter.ViewHolder> {
   private ArrayList<RouteInfo> routeInfos = new ArrayList<>();
   private Context mContext;
   /**
    * Starts true, so a new adapter has a single footer row: the load-more row, whose attachment
    * lets the fragment request the first page.
    */
   private boolean canLoadMore = true;
   private boolean hasError = false;
   private boolean hasConnectionError = false;
   private boolean hasNoResults = false;
   /**
    * The no-argument Handler binds to the constructing thread's looper, so postNotify's refresh
    * runs on that thread.
    */
   private Handler handler = new Handler();
   private final RecyclerView recyclerView;
   private String searchText;

   public RoutesResultsAdapter(Context context, RecyclerView recyclerView, String searchText) {
      mContext = context;
      this.recyclerView = recyclerView;
      this.searchText = searchText;
   }

   @NonNull
   @Override
   public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = null;
      if (viewType == 1) {
         view = new LoadMoreView(parent.getContext());
      } else if (viewType == 2) {
         view = new ErrorView(parent.getContext(), R.layout.listitem_reviews_error);
      } else if (viewType == 3) {
         view = new ErrorView(parent.getContext(), R.layout.listitem_reviews_connection_error);
      } else if (viewType == 4) {
         view = new NoResultsView(parent.getContext(), R.layout.listitem_search_no_results);
      } else if (viewType == 11) {
         // Route rows are built with the tablet or phone route layout and receive the search text.
         view = new RouteView(mContext,  ScreenUtils.isTablet() ? R.layout.listitem_route2_tablet : R.layout.listitem_route2_phone, 0, 0, searchText);
      }
      return new ViewHolder(view);
   }

   public static class ViewHolder extends RecyclerView.ViewHolder {

      ViewHolder(View itemView) {
         super(itemView);
      }
   }

   @Override
   public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      
      // Only route rows carry data; footer rows need no binding.
      if (holder.getItemViewType() == 11) {
         RouteInfo info = routeInfos.get(position);
         final RouteView view = (RouteView) holder.itemView;
         // Rows whose route has no id get neither data nor a click listener.
         if (info.getId() != null) {
            view.bindData(info);
            view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (info.getId() != null) {
                     if (searchText != null) {
                        // The bound adapter position is logged as the index of the selected
                        // result, but only for searches that had text.
                        Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Select Results", String.valueOf(position));
                     }
                     IntentHelper.showRoute(view.getContext(), info.getId());
                  }
               }
            });
         }
      }
   }

   @Override
   public int getItemViewType(int position) {
      int res = 11;
      // Example: 5 routes with canLoadMore on give 6 items. Position 5 is the footer and gets type
      // 1, unless hasError or hasConnectionError is also on, since those take precedence.
      if (position == getItemCount() - 1) {
         if (hasError) {
            res = 2;
         } else if (hasConnectionError) {
            res = 3;
         } else if (canLoadMore) {
            res = 1;
         } else if (hasNoResults) {
            res = 4;
         }
      }
      return res;
   }

   public void setCanLoadMore(boolean canLoadMore) {
      // Notifies only on a real change, so repeated calls with the same value do not redraw.
      if (this.canLoadMore != canLoadMore) {
         this.canLoadMore = canLoadMore;
         notifyDataSetChanged();
      }
   }

   public void setHasError(boolean hasError) {
      if (this.hasError != hasError) {
         this.hasError = hasError;
         postNotify();
      }
   }

   public void setHasConnectionError(boolean hasConnectionError) {
      if (this.hasConnectionError != hasConnectionError) {
         this.hasConnectionError = hasConnectionError;
         postNotify();
      }
   }

   public void setHasNoResults(boolean hasNoResults) {
      if (this.hasNoResults != hasNoResults) {
         this.hasNoResults = hasNoResults;
         postNotify();
      }
   }

   private void postNotify() {
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            // RecyclerView rejects notifyDataSetChanged while it is computing a layout, so the
            // refresh is retried every 100 ms until the layout pass ends.
            if (!recyclerView.isComputingLayout()) {
               notifyDataSetChanged();
            } else {
               postNotify();
            }
         }
      }, 100);
   }

   @Override
   public int getItemCount() {
      // Adds one footer slot when any status flag is on.
      return routeInfos.size() + (canLoadMore || hasError || hasConnectionError || hasNoResults ? 1 : 0);
   }

   public void addModels(ArrayList<RouteInfo> addedRouteInfos) {
      if (addedRouteInfos == null) {
         return;
      }
      // Appends a further page, then redraws the whole list rather than only the inserted range.
      routeInfos.addAll(addedRouteInfos);
      notifyDataSetChanged();
   }

   public void setModels(ArrayList<RouteInfo> newRouteInfos) {
      if (newRouteInfos == null) {
         return;
      }
      routeInfos.clear();
      routeInfos.addAll(newRouteInfos);
      notifyDataSetChanged();
   }

   public ArrayList<RouteInfo> getModels() {
      // Returns the adapter's own list, so the fragment's count check sees every route added so
      // far.
      return routeInfos;
   }

   public class NoResultsView extends LinearLayout {
      public NoResultsView(Context context, int layoutId) {
         super(context);
         View root = LayoutInflater.from(context).inflate(layoutId, this, true);
         setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
         // The retry button closes the hosting screen; parent.getContext() must be an Activity for
         // this cast to work.
         root.findViewById(R.id.retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               ((Activity)context).finish();
            }
         });
      }
   }

   public class ErrorView extends LinearLayout {
      public ErrorView(Context context, int layoutId) {
         super(context);
         LayoutInflater.from(context).inflate(layoutId, this, true);
         setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
   }

   public class LoadMoreView extends LinearLayout {
      public LoadMoreView(Context context) {
         super(context);
         LayoutInflater.from(context).inflate(R.layout.listitem_feeds_load_more, this, true);
         setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
   }

}
