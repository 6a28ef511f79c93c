package ar.edu.ixterio.semmobile.tasks;

import ar.edu.ixterio.semmobile.model.ResponseHttp;

/**
 * Lo que una pantalla recibe de la llamada que corre en su fragment de tareas.
 */
public interface TaskCallbacks {

    void onPreExecute();

    void onProgressUpdate(int percent);

    void onCancelled();

    void onPostExecute(ResponseHttp response);

    /** Repite la operación de una tarea, como hace el botón reintentar. */
    void realizarOperacion(Task task);

    void setResponse(ResponseHttp response);
}
