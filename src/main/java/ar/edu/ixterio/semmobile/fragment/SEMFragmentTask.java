package ar.edu.ixterio.semmobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Map;

import ar.edu.ixterio.semmobile.tasks.SEMTask;
import ar.edu.ixterio.semmobile.tasks.Task;

/**
 * Fragment sin vista que se conserva al recrearse la actividad y corre sus llamadas al servidor
 * SEM; la respuesta llega a la actividad que lo hospeda, por TaskCallbacks.
 */
public class SEMFragmentTask extends Fragment {

    private SEMTask mTarea;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void start(Task task, Map<String, Object> params) {
        mTarea = new SEMTask(this, task, params);
        mTarea.execute();
    }

    public boolean isRunning() {
        return mTarea != null && mTarea.isRunning();
    }

    /** La última tarea iniciada, o null si todavía no se inició ninguna. */
    public Task getmTask() {
        return mTarea == null ? null : mTarea.getTask();
    }
}
