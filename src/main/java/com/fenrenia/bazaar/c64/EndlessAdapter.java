package com.fenrenia.bazaar.c64;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one extra row after the wrapped items while more data may exist. Displaying that row
 * starts a background load of the next page.
 */
public abstract class EndlessAdapter extends AdapterWrapper {
	  private View pendingView;
	  private int pendingPosition;
	  protected AtomicBoolean keepOnAppending;
	  
	  public EndlessAdapter(ListAdapter wrapped) {
	    super(wrapped);
	    pendingView=null;
	    pendingPosition=-1;
	    keepOnAppending=new AtomicBoolean(true);
	  }
	  
	  protected abstract boolean cacheInBackground();
	  protected abstract void appendCachedData();
	  protected abstract View getPendingView(ViewGroup parent);
	  protected abstract void rebindPendingView(int position, View convertView);

	  @Override
	  public int getCount() {
	    if (keepOnAppending.get()) {
	      return (super.getCount()+1);
	    }

	    return (super.getCount());
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // Only the extra row past the wrapped items triggers a load. A non-null pendingView means
	    // a load is already running, so repeated getView calls for that row start no second task.
	    if (position==super.getCount() && keepOnAppending.get()) {
	      if (pendingView==null) {
	        pendingView=getPendingView(parent);
	        pendingPosition=position;
	        
	        AppendTask task=new AppendTask();
	        
	        task.execute();
	      }

	      return(pendingView);
	    }

	    return(super.getView(position, convertView, parent));
	  }
	  
	  class AppendTask extends AsyncTask<Void, Void, Void> {
	    private boolean more;

	    @Override
	    protected Void doInBackground(Void... params) {
	      // A false result drops the extra row from getCount in onPostExecute, on the UI thread.
	      more=cacheInBackground();
	      
	      return(null);
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	      // This runs on the UI thread. Data is appended before the pending row is rebound, and
	      // the pending state is cleared last so the next trailing row can start another load. The
	      // list is told when the extra row goes, even if the last page added nothing.
	      keepOnAppending.set(more);
	      if (!more) notifyDataSetChanged();
	      appendCachedData();
	      rebindPendingView(pendingPosition, pendingView);
	      pendingView=null;
	      pendingPosition=-1;
	    }
	  }
}
