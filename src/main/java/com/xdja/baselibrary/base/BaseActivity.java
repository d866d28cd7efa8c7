/*
 * Gives each screen a fixed creation order. It sets the subclass layout, finds the toolbar and
 * both title views, installs the toolbar as action bar with its own title hidden, and then calls
 * initView and initData. It is also an RxLifecycle provider: each lifecycle callback pushes its
 * event into a BehaviorSubject, and streams bound through bindUntilEvent or bindToLifecycle end
 * when the matching event arrives. One lazily built progress dialog is shown and hidden by two
 * helpers, and it is dismissed on destroy.
 */
package com.xdja.baselibrary.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toolbar;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.xdja.baselibrary.R;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * 基础 Activity：加载布局和标题栏，再依次调用 initView、initData。
 * 自身作为 LifecycleProvider，按生命周期事件解除订阅。
 */
public abstract class BaseActivity extends Activity implements LifecycleProvider<Lifecycle.Event> {

    /**
     * Filled in onCreate from the ids toolbar, tv_title and tv_title_left. The layout needs a
     * toolbar view, since it is installed as the action bar and getActionBar is used right after.
     */
    protected Toolbar toolbar;
    protected TextView centerTitle;
    protected TextView leftTitle;

    private final BehaviorSubject<Lifecycle.Event> lifecycleSubject = BehaviorSubject.create();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootView());
        toolbar = findViewById(R.id.toolbar);
        centerTitle = findViewById(R.id.tv_title);
        leftTitle = findViewById(R.id.tv_title_left);
        setActionBar(toolbar);
        getActionBar().setDisplayShowTitleEnabled(false);
        // ON_CREATE is emitted before initView and initData, so streams bound there start with a
        // current event.
        lifecycleSubject.onNext(Lifecycle.Event.ON_CREATE);
        initView();
        // The activity passes itself as the provider, so initData can bind its streams to this
        // screen's lifecycle.
        initData(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy are emitted before the super call, so bound streams end before
        // the platform finishes leaving that state.
        lifecycleSubject.onNext(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(Lifecycle.Event.ON_DESTROY);
        // Dismisses a dialog that is still showing, so it does not outlive the activity's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * @return 布局 id
     */
    protected abstract int getRootView();

    protected abstract void initView();

    protected abstract void initData(LifecycleProvider<Lifecycle.Event> provider);

    /**
     * The dialog is built once, cannot be cancelled by the user, and is reused; each call only
     * replaces the message and shows it.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Observable<Lifecycle.Event> lifecycle() {
        // hide() exposes the events without the subject itself, so callers cannot push events.
        return lifecycleSubject.hide();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(Lifecycle.Event event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        // Bound streams end at ON_DESTROY, whatever event was current when they subscribed.
        return bindUntilEvent(Lifecycle.Event.ON_DESTROY);
    }
}
