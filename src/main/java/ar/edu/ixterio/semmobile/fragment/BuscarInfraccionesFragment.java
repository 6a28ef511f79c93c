/*
 * Shows a list of Infraccion objects that other code fills through clearList and addAllLast, and
 * runs its own SEMTask through start. The fragment is retained, so the adapter contents and the
 * task survive activity recreation. Tapping a row opens MediosDePagoActivity for that fine.
 */
package ar.edu.ixterio.semmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ar.edu.ixterio.semmobile.activity.MediosDePagoActivity;
import ar.edu.ixterio.semmobile.model.Infraccion;
import ar.edu.ixterio.semmobile.tasks.SEMTask;
import ar.edu.ixterio.semmobile.tasks.Task;
import ar.edu.ixterio.semmobile.util.SEMUtil;

/**
 * Lista de infracciones impagas de una matrícula, con la misma mecánica de tareas que
 * SEMFragmentTask. Tocar una infracción abre la elección del medio para pagarla.
 */
public class BuscarInfraccionesFragment extends ListFragment {

    /**
     * Last started task; null until start is first called, which isRunning and getmTask both treat
     * as idle.
     */
    private SEMTask mTarea;

    private ArrayAdapter<Infraccion> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        adapter = new ArrayAdapter<Infraccion>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Infraccion>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the TextView of simple_list_item_1 but replaces its text with two lines:
                // type and id, then date and amount with a $ prefix.
                TextView view = (TextView) super.getView(position, convertView, parent);
                Infraccion infraccion = getItem(position);
                view.setText(infraccion.getTipoMulta() + " - " + infraccion.getId() + "\n" + infraccion.getFecha()
                        + "  " + SEMUtil.doubleToString(SEMUtil.convertirMonto(infraccion.getMonto()), "$"));
                return view;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Infraccion infraccion = adapter.getItem(position);
        // The acta text matches the row's first line, and monto is formatted without the $ prefix
        // used in the list.
        startActivity(new Intent(getActivity(), MediosDePagoActivity.class)
                .putExtra("cargaCredito", false)
                .putExtra("iniciarPago", true)
                .putExtra("acta", infraccion.getTipoMulta() + " - " + infraccion.getId())
                .putExtra("monto", SEMUtil.doubleToString(SEMUtil.convertirMonto(infraccion.getMonto())))
                .putExtra("fineId", infraccion.getId()));
    }

    public void start(Task task, Map<String, Object> params) {
        mTarea = new SEMTask(this, task, params);
        mTarea.execute();
    }

    public boolean isRunning() {
        return mTarea != null && mTarea.isRunning();
    }

    public Task getmTask() {
        return mTarea == null ? null : mTarea.getTask();
    }

    public void clearList() {
        adapter.clear();
    }

    public void addAllLast(List<Infraccion> infracciones) {
        // Appends after the existing rows; call clearList first to replace the list.
        adapter.addAll(infracciones);
    }
}
