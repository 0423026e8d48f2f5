package a.MKJoules.VersatilVRT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import a.MKJoules.VersatilVRT.actividades.Modulos;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drives the screens as a user does: the app started as the launcher starts it, a module added
 * through its dialog, a row tapped, and the screen that the tap opens started from its intent.
 */
public final class Pantallas {

    private Pantallas() {
    }

    /** Prepares the host and starts Modulos, the launcher activity. */
    public static Modulos iniciar() {
        Anfitrion.preparar();
        return iniciada(Robolectric.buildActivity(Modulos.class));
    }

    /** The activities started here, with their lifecycle's controller. */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLES = new WeakHashMap<>();

    private static <T extends Activity> T iniciada(ActivityController<T> control) {
        T actividad = control.setup().get();
        CONTROLES.put(actividad, control);
        return actividad;
    }

    /** Fills the open add dialog of Modulos and presses Añadir. */
    public static void agregarModulo(String descripcion, String telefono, String clave) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.descripcion_input)).setText(descripcion);
        ((EditText) dialogo.findViewById(R.id.telefono_input)).setText(telefono);
        ((EditText) dialogo.findViewById(R.id.clave_input)).setText(clave);
        dialogo.findViewById(R.id.añadir_boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row posicion of a list. */
    public static void tocar(ListView lista, int posicion) {
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row posicion of a list. */
    public static void mantener(ListView lista, int posicion) {
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that the given one asked for last, as Android would: the one below is
     * paused, the new one started and resumed, then the one below stopped. Returns the new one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !clase.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(desde).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(clase.getSimpleName() + " no se abrió");
        }
        ActivityController<? extends Activity> anterior = CONTROLES.get(desde);
        if (anterior != null) {
            anterior.pause();
        }
        T nueva = iniciada(Robolectric.buildActivity(clase, intent));
        if (anterior != null) {
            anterior.stop();
        }
        return nueva;
    }

    /** Chooses a screen's menu item as the user does and starts the screen that it opens. */
    public static <T extends Activity> T porMenu(Activity desde, int item, Class<T> clase) {
        shadowOf(desde).clickMenuItem(item);
        return siguiente(desde, clase);
    }

    /** A new app with one module, chosen in Modulos: returns the Memoria that the tap opens. */
    public static a.MKJoules.VersatilVRT.actividades.Memoria memoriaDeUnModulo(String telefono, String clave) {
        Modulos modulos = iniciar();
        agregarModulo("Portón", telefono, clave);
        tocar((ListView) modulos.findViewById(R.id.listView_modulos), 0);
        return siguiente(modulos, a.MKJoules.VersatilVRT.actividades.Memoria.class);
    }
}
