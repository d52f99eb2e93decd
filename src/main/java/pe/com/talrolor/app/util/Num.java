/*
 * Splits an int into its binary place values by repeated division by 2.
 */
package pe.com.talrolor.app.util;

import java.util.ArrayList;

public class Num
{

    public static Pair<Integer, Integer> getQyR(int num)
    {
        int q = (int) Math.floor(num/2);
        int r = num % 2;
        return new Pair<>(q, r);
    }

    public static ArrayList<Integer> getBase2(int num)
    {
        ArrayList<Integer> Rs = new ArrayList<>();
        ArrayList<Integer> terms = new ArrayList<>();
        // The do-while runs at least once, so 0 yields one term; each collected value is
        // multiplied by 2 raised to its position.
        do
        {
            Pair<Integer, Integer> QyR = getQyR(num);
            Rs.add(QyR.getS());
            num = QyR.getT();
        }while (num > 0);

        for (int i = 0; i < Rs.size(); i++)
        {
            terms.add((int) (Rs.get(i) * Math.pow(2, i)));
        }
        return terms;
    }

}
