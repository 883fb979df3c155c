/*
 * Shows a card that lets the user filter the device list by company folder and, with manage
 * rights, create, rename or delete folders and move devices between them. load runs the folder
 * query on a single background thread and posts the resulting snapshot back to the UI thread,
 * where it fills the spinner and switches the command buttons on. Each write goes through a chain
 * of dialogs that re-checks that the panel is still live and the snapshot unchanged before submit
 * sends it. A failed or rejected write sets a sticky uncertain state that keeps the write buttons
 * disabled.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The panel owns its worker thread and request client, so close must be called to stop background
 * work and dismiss any open dialog.
 */
final class CompanyFolderPanel extends LinearLayout implements AutoCloseable {
    /**
     * toString returns only the label because ArrayAdapter renders each item through toString.
     */
    private record Choice(CompanyFolderSnapshot.Filter filter, String label) {
        @Override public String toString(){return label;}
    }
    private final Activity activity; private final String language, token, company, role; private final List<Map<String,Object>> originalRows;
    /**
     * workerCurrent is polled from the background thread and uiCurrent from the UI thread; both
     * let the host mark this panel as stale.
     */
    private final BooleanSupplier workerCurrent,uiCurrent; private final Supplier<List<String>> visibleDevices;
    private final Runnable changed,reload;
    private final PortalClient portal=new PortalClient(); private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Spinner folders; private final TextView notice; private final LinearLayout commands;
    private final List<Choice> choices=new ArrayList<>();
    /**
     * Volatile because the worker's cancel check in submit compares it with the snapshot a write
     * was built from.
     */
    private volatile CompanyFolderSnapshot snapshot;
    private CompanyFolderSnapshot.Filter filter=CompanyFolderSnapshot.Filter.all();
    /**
     * closed is volatile because the worker reads it; busy, uncertain and filling are only touched
     * on the UI thread. filling suppresses spinner callbacks while the adapter is being rebuilt.
     */
    private AlertDialog dialog; private volatile boolean closed; private boolean busy,uncertain,filling;

    /**
     * With no Activity, current() is always false, so this panel only ever shows the unavailable
     * notice and is closed at once.
     */
    CompanyFolderPanel(Context context){
        this(context,null,"en","","","",Collections.emptyList(),()->false,()->false,Collections::emptyList,()->{},()->{});
        notice.setText(t(CompanyFolderText.Key.UNAVAILABLE));
        close();
    }
    CompanyFolderPanel(Activity activity,String language,String token,String company,String role,List<Map<String,Object>> rows,
                       BooleanSupplier worker,BooleanSupplier ui,Supplier<List<String>> devices,Runnable changed,Runnable reload){
        this((Context)activity,activity,language,token,company,role,rows,worker,ui,devices,changed,reload);
    }
    private CompanyFolderPanel(Context context,Activity activity,String language,String token,String company,String role,List<Map<String,Object>> rows,
                               BooleanSupplier worker,BooleanSupplier ui,Supplier<List<String>> devices,Runnable changed,Runnable reload){
        super(context); this.activity=activity; this.language=language; this.token=token; this.company=company; this.role=role;
        this.originalRows=List.copyOf(rows); workerCurrent=worker; uiCurrent=ui; visibleDevices=devices; this.changed=changed; this.reload=reload;
        setOrientation(VERTICAL); setTag("company-folder-panel");
        int pad=Math.round(getResources().getDisplayMetrics().density*12f); setPadding(pad,pad,pad,pad);
        setBackgroundResource(R.drawable.company_workspace_card_background);
        TextView title=new TextView(context); title.setText(t(CompanyFolderText.Key.TITLE)); title.setTextSize(17); title.setTypeface(null,Typeface.BOLD); addView(title);
        folders=new Spinner(context); folders.setContentDescription(t(CompanyFolderText.Key.TITLE)); folders.setMinimumHeight(Math.round(getResources().getDisplayMetrics().density*48f));
        addView(folders,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        notice=new TextView(context); notice.setText(t(CompanyFolderText.Key.CHECKING)); notice.setTextSize(14); addView(notice);
        commands=new CompanyWorkspaceFlowLayout(context); addView(commands,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); commands.setVisibility(GONE);
        button(CompanyFolderText.Key.CREATE,()->edit(null)); button(CompanyFolderText.Key.MANAGE,this::manage); button(CompanyFolderText.Key.MOVE,this::selectDevices);
        folders.setEnabled(false);
        folders.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(android.widget.AdapterView<?> p,View v,int i,long id){
                // Ignores the selection events that setAdapter and setSelection fire during a
                // refill, and any event arriving while a write is running or the panel is stale.
                if(filling||busy||!current()||snapshot==null||i<0||i>=choices.size()) return;
                filter=choices.get(i).filter; changed.run(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p){}
        });
    }
    private String t(CompanyFolderText.Key key){return CompanyFolderText.text(language,key);} 
    /**
     * Checked on the worker thread; shutdownNow in close sets the interrupt flag, which makes this
     * false.
     */
    private boolean liveWorker(){return !closed&&workerCurrent.getAsBoolean()&&!Thread.currentThread().isInterrupted();}
    /**
     * A null parent means the panel has been detached from the view tree, which counts as stale.
     */
    private boolean current(){return !closed&&activity!=null&&!activity.isFinishing()&&!activity.isDestroyed()&&getParent()!=null&&uiCurrent.getAsBoolean();}
    /**
     * uncertain blocks every later write, so an unconfirmed change is never followed by another
     * built on possibly wrong state.
     */
    private boolean writeReady(){return current()&&!busy&&!uncertain&&snapshot!=null&&snapshot.canManage();}
    /**
     * Before any snapshot arrives, or after it is cleared, no device is filtered out.
     */
    boolean includes(String deviceId){return snapshot==null||snapshot.includes(deviceId,filter);}

    /**
     * The snapshot is only assigned on the UI thread and only if the panel is still current when
     * the result arrives, so a stale load never overwrites newer state.
     */
    void load(){ if(!current()) return; busy=true; enable(false); try{worker.execute(()->{try{if(!liveWorker())return; CompanyFolderSnapshot value=portal.companyFolders(token,company,role,originalRows,this::liveWorker); activity.runOnUiThread(()->{if(!current())return; snapshot=value; busy=false; filling=true;
        // Spinner positions are fixed: 0 is all devices, 1 is unfiled, and position 2 onward
        // follows value.folders() in order, so position 3 is the second folder.
        choices.clear(); choices.add(new Choice(CompanyFolderSnapshot.Filter.all(),t(CompanyFolderText.Key.ALL))); choices.add(new Choice(CompanyFolderSnapshot.Filter.unfiled(),t(CompanyFolderText.Key.UNFILED)));
        for(CompanyFolderSnapshot.Folder folder:value.folders()) choices.add(new Choice(CompanyFolderSnapshot.Filter.named(folder.folderId()),folder.name()));
        // Overrides both item views so long folder names wrap and each row keeps a minimum touch
        // height of 48dp.
        ArrayAdapter<Choice> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,choices){
            @Override public View getView(int p,View v,ViewGroup g){return wrap(super.getView(p,v,g));}
            @Override public View getDropDownView(int p,View v,ViewGroup g){return wrap(super.getDropDownView(p,v,g));}
            private View wrap(View view){ if(view instanceof TextView){ TextView text=(TextView)view; text.setSingleLine(false); text.setMinHeight(Math.round(getResources().getDisplayMetrics().density*48f)); } return view; }
        };
        // The filter is reset to all together with position 0, so the visible list matches the
        // spinner after every reload.
        folders.setAdapter(adapter); folders.setSelection(0); filter=CompanyFolderSnapshot.Filter.all(); filling=false; notice.setText(t(CompanyFolderText.Key.NOTE));
        // Any failure in the query clears the snapshot, which makes includes() show every device
        // and enable(false) hide the commands.
        enable(true); changed.run(); }); } catch(Exception ignored){activity.runOnUiThread(()->{if(current()){busy=false;snapshot=null;filter=CompanyFolderSnapshot.Filter.all();notice.setText(t(CompanyFolderText.Key.UNAVAILABLE));enable(false);changed.run();}});}}); }
        catch(RejectedExecutionException e){ if(current()){busy=false;notice.setText(t(CompanyFolderText.Key.UNAVAILABLE));} }
    }

    /**
     * Commands are visible only with a manageable snapshot, and individual buttons stay disabled
     * while uncertain even when value is true.
     */
    private void enable(boolean value){folders.setEnabled(value);commands.setVisibility(value&&snapshot!=null&&snapshot.canManage()?VISIBLE:GONE);for(int i=0;i<commands.getChildCount();i++)commands.getChildAt(i).setEnabled(value&&!uncertain);}
    /**
     * Each click re-checks writeReady because state may change between enable and the click.
     */
    private void button(CompanyFolderText.Key key,Runnable action){Button button=new Button(getContext());button.setText(t(key));button.setAllCaps(false);button.setMinHeight(Math.round(getResources().getDisplayMetrics().density*48f));button.setOnClickListener(v->{if(writeReady())action.run();});commands.addView(button);}
    /**
     * Keeps at most one tracked dialog by dismissing the previous one; returns false and discards
     * the new dialog if the panel is no longer current.
     */
    private boolean show(AlertDialog next){ if(!current()){next.dismiss();return false;} if(dialog!=null)dialog.dismiss();dialog=next;next.show();return true;}
    /**
     * The identity check on snapshot rejects dialogs opened before a reload or after a 401/403
     * cleared it.
     */
    private boolean dialogCurrent(AlertDialog expected,CompanyFolderSnapshot original){return writeReady()&&dialog==expected&&expected.isShowing()&&snapshot==original;}
    /**
     * A null folder means create; otherwise the field starts with the folder's name for a rename.
     */
    private void edit(CompanyFolderSnapshot.Folder folder){ if(!writeReady())return; CompanyFolderSnapshot original=snapshot; EditText input=new EditText(activity); input.setSingleLine(true); input.setHint(t(CompanyFolderText.Key.NAME)); input.setContentDescription(t(CompanyFolderText.Key.NAME)); if(folder!=null) input.setText(folder.name());
        LinearLayout form=new LinearLayout(activity); form.setOrientation(VERTICAL); int pad=Math.round(getResources().getDisplayMetrics().density*16f); form.setPadding(pad,pad,pad,pad); form.addView(input,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        AlertDialog next=new AlertDialog.Builder(activity).setTitle(t(folder==null?CompanyFolderText.Key.CREATE:CompanyFolderText.Key.RENAME)).setView(form).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).setPositiveButton(t(CompanyFolderText.Key.SAVE),null).create();
        if(!show(next))return;
        // The positive listener is attached after show, when the button exists, so an invalid name
        // (request throws IllegalArgumentException) marks the field and keeps the dialog open
        // instead of closing it.
        next.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(!dialogCurrent(next,original)){next.dismiss();return;} try{CompanyFolderSnapshot.Request request=original.request(folder==null?"create":"rename",folder==null?null:folder.folderId(),input.getText().toString(),null);next.dismiss();submit(original,request);}catch(IllegalArgumentException bad){input.setError(t(CompanyFolderText.Key.INVALID));}});
    }
    /**
     * With no folders there is nothing to manage, so only the empty notice is shown.
     */
    private void manage(){ if(!writeReady())return; CompanyFolderSnapshot original=snapshot; if(original.folders().isEmpty()){notice.setText(t(CompanyFolderText.Key.EMPTY));return;} String[] names=original.folders().stream().map(CompanyFolderSnapshot.Folder::name).toArray(String[]::new);
        // which indexes original.folders() directly, because names was built from that same list
        // in the same order.
        AlertDialog next=new AlertDialog.Builder(activity).setTitle(t(CompanyFolderText.Key.MANAGE)).setItems(names,(d,which)->{ if(!current()||snapshot!=original||!writeReady())return; CompanyFolderSnapshot.Folder folder=original.folders().get(which); String[] actions={t(CompanyFolderText.Key.RENAME),t(CompanyFolderText.Key.DELETE)};
            // Action 0 is rename and any other index is delete; showing the action dialog
            // dismisses the folder list through show.
            AlertDialog actionDialog=new AlertDialog.Builder(activity).setTitle(folder.name()).setItems(actions,(x,action)->{if(!current()||snapshot!=original||!writeReady())return; if(action==0)edit(folder); else confirmDelete(original,folder);}).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).create(); show(actionDialog);}).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).create(); show(next);
    }
    /**
     * ready is computed before dismiss, because dismiss makes isShowing false and dialogCurrent
     * would then fail.
     */
    private void confirmDelete(CompanyFolderSnapshot original,CompanyFolderSnapshot.Folder folder){ AlertDialog next=new AlertDialog.Builder(activity).setTitle(t(CompanyFolderText.Key.DELETE)+": "+folder.name()).setMessage(t(CompanyFolderText.Key.DELETE_HELP)).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).setPositiveButton(t(CompanyFolderText.Key.DELETE),null).create(); if(!show(next))return; next.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{boolean ready=dialogCurrent(next,original);next.dismiss();if(!ready)return;submit(original,original.request("delete",folder.folderId(),null,null));}); }
    /**
     * Only devices this snapshot allows to move are offered, capped at 10000 entries.
     */
    private void selectDevices(){ if(!writeReady())return; CompanyFolderSnapshot original=snapshot; List<String> visible=visibleDevices.get().stream().filter(original::canMove).limit(10000L).collect(Collectors.toList());
        // Each label is the row's alias and id joined by a dot, or the bare id when no row matches
        // or alias is null; picked is written by the dialog's checkbox callback.
        if(visible.isEmpty()){notice.setText(t(CompanyFolderText.Key.EMPTY));return;} boolean[] picked=new boolean[visible.size()]; String[] labels=visible.stream().map(id->{for(Map<String,Object> row:originalRows)if(id.equals(row.get("deviceId")))return row.get("alias")==null?id:row.get("alias")+" · "+id;return id;}).toArray(String[]::new);
        AlertDialog next=new AlertDialog.Builder(activity).setTitle(t(CompanyFolderText.Key.SELECT)).setMultiChoiceItems(labels,picked,(d,i,checked)->picked[i]=checked).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).setPositiveButton(t(CompanyFolderText.Key.MOVE),null).create();
        if(!show(next))return;
        // The selection must hold 1 to 100 devices; otherwise a toast explains this and the dialog
        // stays open so the user can adjust it.
        next.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ if(!dialogCurrent(next,original)){next.dismiss();return;} List<String> selected=new ArrayList<>(); for(int i=0;i<visible.size();i++)if(picked[i])selected.add(visible.get(i)); if(selected.isEmpty()||selected.size()>100){Toast.makeText(activity,t(CompanyFolderText.Key.SELECT_HELP),Toast.LENGTH_LONG).show();return;} next.dismiss(); destination(original,List.copyOf(selected));});
    }
    /**
     * Index 0 is the unfiled target, so folder positions are shifted by one.
     */
    private void destination(CompanyFolderSnapshot original,List<String> devices){ if(!writeReady()||snapshot!=original)return; List<String> names=new ArrayList<>(); names.add(t(CompanyFolderText.Key.UNFILED)); original.folders().forEach(folder->names.add(folder.name()));
        // A null target means unfiled; for example which 2 selects original.folders().get(1).
        AlertDialog next=new AlertDialog.Builder(activity).setTitle(t(CompanyFolderText.Key.CHOOSE)).setItems(names.toArray(new String[0]),(d,which)->{if(!writeReady()||snapshot!=original)return;String target=which==0?null:original.folders().get(which-1).folderId();
            // The message reads as count, arrow, target, for example "3 → Unfiled", followed by
            // the note text.
            AlertDialog confirm=new AlertDialog.Builder(activity).setTitle(t(CompanyFolderText.Key.MOVE)).setMessage(devices.size()+" → "+names.get(which)+"\n\n"+t(CompanyFolderText.Key.NOTE)).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).setPositiveButton(t(CompanyFolderText.Key.MOVE),null).create(); if(!show(confirm))return; confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{boolean ready=dialogCurrent(confirm,original);confirm.dismiss();if(!ready)return;submit(original,original.request("move",target,null,devices));});}).setNegativeButton(t(CompanyFolderText.Key.CANCEL),null).create(); show(next);
    }
    /**
     * The worker's cancel check also stops the write if the snapshot was replaced while it was
     * queued. On success the host reload is triggered, and busy stays true until a new load
     * finishes.
     */
    private void submit(CompanyFolderSnapshot original,CompanyFolderSnapshot.Request request){ if(!writeReady()||snapshot!=original)return; busy=true;enable(false);notice.setText(t(CompanyFolderText.Key.CHECKING)); try{worker.execute(()->{try{portal.changeCompanyFolder(token,request,()->liveWorker()&&snapshot==original); activity.runOnUiThread(()->{if(current()&&snapshot==original){notice.setText(t(CompanyFolderText.Key.DONE));reload.run();}});}catch(Exception e){activity.runOnUiThread(()->{if(!current()||snapshot!=original)return;busy=false;uncertain=true;notice.setText(t(CompanyFolderText.Key.UNCONFIRMED));enable(false);if(e instanceof PortalClient.PortalException&&(((PortalClient.PortalException)e).status==401||((PortalClient.PortalException)e).status==403)){snapshot=null;filter=CompanyFolderSnapshot.Filter.all();reload.run();}});}}); }
        catch(RejectedExecutionException e){ if(current()){busy=false;uncertain=true;notice.setText(t(CompanyFolderText.Key.UNCONFIRMED));enable(false);} }
    }
    /**
     * Idempotent through closed; shutdownNow interrupts a running task, which liveWorker observes,
     * and clearing the adapter drops the folder choices.
     */
    @Override public void close(){if(closed)return;closed=true;snapshot=null;filter=CompanyFolderSnapshot.Filter.all();portal.cancelInFlightRequest();worker.shutdownNow();if(dialog!=null)dialog.dismiss();dialog=null;choices.clear();folders.setAdapter(null);enable(false);}
}
