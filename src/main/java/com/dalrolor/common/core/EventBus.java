package com.dalrolor.common.core;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalrolor.callback.HotInfoRefreshListener;
import com.dalrolor.callback.KeywordListener;
import com.dalrolor.callback.ProgressCallback;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.listener.DataRefreshListener;
import com.dalrolor.listener.DetailItemListener;
import com.dalrolor.listener.DetailListener;
import com.dalrolor.listener.FamiliesChangeListener;
import com.dalrolor.listener.FamilyChangeListener;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.listener.FamilyMemberListener;
import com.dalrolor.listener.FamilyUpdateListener;
import com.dalrolor.listener.FragmentEventListener;
import com.dalrolor.listener.ObtainRecordListener;
import com.dalrolor.listener.PageChangeListener;
import com.dalrolor.listener.RecordUpdateListener;
import com.dalrolor.listener.WarnStateListener;
import com.dalrolor.ui.view.IncreaseFragment;
import com.dalrolor.view.DoctorView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-process event hub. Screens register themselves once, and each notify or post call
 * reaches every registered object that implements the matching listener, on the main thread:
 * at once when called there, otherwise posted to it.
 */
public class EventBus {

    /** One listener call, run by dispatch for each registered listener of a type. */
    public interface Delivery<T> {
        void deliver(T listener);
    }

    private static final EventBus INSTANCE = new EventBus();

    private final List<Object> subscribers = new ArrayList<Object>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void unregisterAll(Object subscriber) {
        unregister(subscriber);
    }

    public void removeAllListeners(Object subscriber) {
        unregister(subscriber);
    }

    public void addFamilyListener(FamilyListener listener) {
        register(listener);
    }

    public void removeFamilyListener(FamilyListener listener) {
        unregister(listener);
    }

    public void addFamilyChangeListener(FamilyChangeListener listener) {
        register(listener);
    }

    public void removeFamilyChangeListener(FamilyChangeListener listener) {
        unregister(listener);
    }

    public void addDetailListener(DetailListener listener) {
        register(listener);
    }

    public void removeDetailListener(DetailListener listener) {
        unregister(listener);
    }

    public void registerKeywordListener(KeywordListener listener) {
        register(listener);
    }

    public void unregisterKeywordListener(KeywordListener listener) {
        unregister(listener);
    }

    public void registerHotInfoListener(HotInfoRefreshListener listener) {
        register(listener);
    }

    public void unregisterHotInfoListener(HotInfoRefreshListener listener) {
        unregister(listener);
    }

    /** Announces a page that now shows its view to the FragmentEventListeners (the pager adapters). */
    public void register(final Fragment fragment, final IncreaseFragment.IncreaseType type, final int sourceId) {
        dispatch(FragmentEventListener.class, new Delivery<FragmentEventListener>() {
            @Override
            public void deliver(FragmentEventListener listener) {
                listener.addFragment(fragment, type, sourceId);
            }
        });
    }

    /** Announces a page whose view is gone, with the same type and sourceId it registered with. */
    public void unregister(final Fragment fragment, final IncreaseFragment.IncreaseType type, final int sourceId) {
        dispatch(FragmentEventListener.class, new Delivery<FragmentEventListener>() {
            @Override
            public void deliver(FragmentEventListener listener) {
                listener.removeFragment(fragment, type, sourceId);
            }
        });
    }

    /** Runs delivery for every registered listener of type, on the main thread. */
    public <T> void dispatch(final Class<T> type, final Delivery<T> delivery) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<Object> current;
                synchronized (EventBus.this) {
                    current = new ArrayList<Object>(subscribers);
                }
                for (Object subscriber : current) {
                    if (type.isInstance(subscriber)) {
                        delivery.deliver(type.cast(subscriber));
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    // ---------------------------- family members ----------------------------

    /** A member was added or changed (exists true) or removed (false). */
    public void post(final boolean exists, final Family family) {
        dispatch(FamilyListener.class, new Delivery<FamilyListener>() {
            @Override
            public void deliver(FamilyListener listener) {
                if (exists) {
                    listener.onFamilyChanged(family);
                } else {
                    listener.onFamilyRemoved(family);
                }
            }
        });
        dispatch(FamilyUpdateListener.class, new Delivery<FamilyUpdateListener>() {
            @Override
            public void deliver(FamilyUpdateListener listener) {
                if (exists) {
                    listener.onFamilyAdded(family);
                } else {
                    listener.onFamilyRemoved(family);
                }
            }
        });
    }

    public void postFamilyUpdate(boolean exists, Family family) {
        post(exists, family);
    }

    public void postFamilyAdded(boolean exists, Family family) {
        post(exists, family);
    }

    public void postFamilyChange(boolean exists, Family family) {
        post(exists, family);
    }

    /** The members were reloaded or their data refreshed (real name, configuration). */
    public void refreshFamilies() {
        dispatch(FamilyMemberListener.class, new Delivery<FamilyMemberListener>() {
            @Override
            public void deliver(FamilyMemberListener listener) {
                listener.onFamilyUpdated();
            }
        });
    }

    public void refresh() {
        refreshFamilies();
    }

    /** The family page reloaded its member list. */
    public void notifyFamiliesUpdated() {
        dispatch(FamiliesChangeListener.class, new Delivery<FamiliesChangeListener>() {
            @Override
            public void deliver(FamiliesChangeListener listener) {
                listener.onFamilyListChanged();
            }
        });
    }

    // ---------------------------- warn markers ----------------------------

    /**
     * A warn marker changed: type 1 is the new-version marker, 2 the message marker; cleared true
     * means nothing is left to warn about. info is the message category, if any.
     */
    public void post(final boolean cleared, final int type, final String info) {
        dispatch(WarnStateListener.class, new Delivery<WarnStateListener>() {
            @Override
            public void deliver(WarnStateListener listener) {
                listener.onWarnStateChanged(cleared, type, info);
            }
        });
        dispatch(com.dalrolor.listener.FamilyListener2.class, new Delivery<com.dalrolor.listener.FamilyListener2>() {
            @Override
            public void deliver(com.dalrolor.listener.FamilyListener2 listener) {
                listener.onMessageUpdate(cleared, type, info);
            }
        });
        dispatch(com.dalrolor.callback.FamilyListener2.class, new Delivery<com.dalrolor.callback.FamilyListener2>() {
            @Override
            public void deliver(com.dalrolor.callback.FamilyListener2 listener) {
                listener.setWarnIconVisible(cleared, type, info);
            }
        });
    }

    public void notifyWarnIcon(boolean cleared, int type, String info) {
        post(cleared, type, info);
    }

    // ---------------------------- record queries ----------------------------

    /** Outcome of a record query, see ObtainRecordListener for the status codes. */
    public void post(final int status, final String data) {
        dispatch(ObtainRecordListener.class, new Delivery<ObtainRecordListener>() {
            @Override
            public void deliver(ObtainRecordListener listener) {
                listener.onObtainRecordResult(status, data);
            }
        });
    }

    public void sendMessage(int status, String data) {
        post(status, data);
    }

    /** The result screen asks the screen that started the query to confirm it again. */
    public void requestRefresh() {
        dispatch(com.dalrolor.listener.ConfirmTrigger.class, new Delivery<com.dalrolor.listener.ConfirmTrigger>() {
            @Override
            public void deliver(com.dalrolor.listener.ConfirmTrigger listener) {
                listener.onConfirm();
            }
        });
        dispatch(com.dalrolor.callback.ConfirmTrigger.class, new Delivery<com.dalrolor.callback.ConfirmTrigger>() {
            @Override
            public void deliver(com.dalrolor.callback.ConfirmTrigger listener) {
                listener.performConfirm();
            }
        });
    }

    // ---------------------------- medical records ----------------------------

    /** An attachment was uploaded (added), edited (updated) or else deleted. */
    public void notifyRecordsChanged(final boolean added, final boolean updated) {
        dispatch(FamilyChangeListener.class, new Delivery<FamilyChangeListener>() {
            @Override
            public void deliver(FamilyChangeListener listener) {
                if (added) {
                    listener.onDetailItemAdd();
                } else if (updated) {
                    listener.onDetailItemUpdate();
                } else {
                    listener.onDetailItemRemove();
                }
            }
        });
    }

    public void notifyDetailItemAdd() {
        notifyRecordsChanged(true, false);
    }

    /** The records of a member were reloaded from the server; nothing is sent when unchanged. */
    public void notifyRecordsUpdated(boolean changed) {
        if (!changed) {
            return;
        }
        dispatch(RecordUpdateListener.class, new Delivery<RecordUpdateListener>() {
            @Override
            public void deliver(RecordUpdateListener listener) {
                listener.onRecordUpdated();
            }
        });
    }

    /**
     * Records were obtained anew: detail screens get the record (null for all of them), and with
     * reload the record lists also reload their data.
     */
    public void notifyUpdate(boolean reload, final MedicalLRecord record) {
        dispatch(DetailListener.class, new Delivery<DetailListener>() {
            @Override
            public void deliver(DetailListener listener) {
                listener.onUpdateMedicalRecords(record);
            }
        });
        if (reload) {
            dispatch(FamilyChangeListener.class, new Delivery<FamilyChangeListener>() {
                @Override
                public void deliver(FamilyChangeListener listener) {
                    listener.onUpdateInfo();
                }
            });
        }
    }

    /** The stored registrations changed. */
    public void notifyDataRefresh() {
        dispatch(DataRefreshListener.class, new Delivery<DataRefreshListener>() {
            @Override
            public void deliver(DataRefreshListener listener) {
                listener.onDataRefresh();
            }
        });
    }

    // ---------------------------- uploads and downloads ----------------------------

    public void notifyUploadProgress(final String path, final int position, final int percent) {
        dispatch(UploadManager.UploadListener.class, new Delivery<UploadManager.UploadListener>() {
            @Override
            public void deliver(UploadManager.UploadListener listener) {
                listener.onUploadProgress(path, position, percent);
            }
        });
    }

    public void notifyUploadSuccess(final int percent, final String attachId, final String taskId, final String path) {
        dispatch(UploadManager.UploadListener.class, new Delivery<UploadManager.UploadListener>() {
            @Override
            public void deliver(UploadManager.UploadListener listener) {
                listener.onUploadSuccess(percent, attachId, taskId, path);
            }
        });
    }

    public void notifyUploadFailure(final int percent, final String taskId, final String path) {
        dispatch(UploadManager.UploadListener.class, new Delivery<UploadManager.UploadListener>() {
            @Override
            public void deliver(UploadManager.UploadListener listener) {
                listener.onUploadFailure(percent, taskId, path);
            }
        });
    }

    public void notifyProgress(final int progress, final boolean isError) {
        dispatch(ProgressCallback.class, new Delivery<ProgressCallback>() {
            @Override
            public void deliver(ProgressCallback listener) {
                listener.updateProgress(progress, isError);
            }
        });
    }

    // ---------------------------- main screen ----------------------------

    /** The area id (as text, "" when unknown) changed after locating or choosing a city. */
    public void notifyAreaChanged(final String areaId) {
        dispatch(KeywordListener.class, new Delivery<KeywordListener>() {
            @Override
            public void deliver(KeywordListener listener) {
                listener.onKeywordChanged(areaId);
            }
        });
    }

    /** The health information categories were reloaded. */
    public void notifyZiXunTypesChanged() {
        dispatch(HotInfoRefreshListener.class, new Delivery<HotInfoRefreshListener>() {
            @Override
            public void deliver(HotInfoRefreshListener listener) {
                listener.onHotInfoRefresh();
            }
        });
    }

    /** The title bar's more button: the family page offers to switch the member. */
    public void showMore() {
        dispatch(DetailItemListener.class, new Delivery<DetailItemListener>() {
            @Override
            public void deliver(DetailItemListener listener) {
                listener.onSwitchRequested();
            }
        });
    }

    /** A doctor was followed or unfollowed; doctor lists reload. */
    public void notifyAttentionChanged(final boolean isFav, final long doctorId) {
        dispatch(DoctorView.class, new Delivery<DoctorView>() {
            @Override
            public void deliver(DoctorView listener) {
                listener.refreshAfterDoctorChange(isFav, doctorId);
            }
        });
    }

    /** The discover tab is asked to show the articles of type page. */
    public void postPageChange(final int page) {
        dispatch(PageChangeListener.class, new Delivery<PageChangeListener>() {
            @Override
            public void deliver(PageChangeListener listener) {
                listener.onPageChange(page);
            }
        });
    }

    // No screen of the app listens for the two events below, so they reach nobody.

    public void notifyAttentionCancel() {
    }

    public void openMessage(String messageId) {
    }
}
