/*
 * Spanish day and month names keyed to match java.util.Calendar: days run from 1 (Sunday) to 7
 * (Saturday) as in DAY_OF_WEEK, and months from 0 (January) to 11 as in MONTH, so results of
 * calendar.get can be looked up directly. LinkedHashMap keeps iteration in that order.
 */
package pe.com.talrolor.app.util;

import java.util.LinkedHashMap;

public class Dater {
    public static final LinkedHashMap<Integer, String> days = new LinkedHashMap<Integer, String>() {
        {
            put(1, "Domingo");
            put(2, "Lunes");
            put(3, "Martes");
            put(4, "Miércoles");
            put(5, "Jueves");
            put(6, "Viernes");
            put(7, "Sábado");
        }
    };
    public static final LinkedHashMap<Integer,String> months =new LinkedHashMap<Integer, String>() {
        {
            put(0, "Enero");
            put(1, "Febrero");
            put(2, "Marzo");
            put(3, "Abril");
            put(4, "Mayo");
            put(5, "Junio");
            put(6, "Julio");
            put(7, "Agosto");
            put(8, "Septiembre");
            put(9, "Octubre");
            put(10, "Noviembre");
            put(11, "Diciembre");
        }
    };
}
