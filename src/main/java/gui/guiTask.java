/*
 * Small value holder that pairs an integer type code with optional text and a progress number,
 * defaulting to empty text and progress zero.
 */
package gui;

final class guiTask
{
    int type;
    String text;
    int progress;

    guiTask(int t)
    {
        type = t;
        text = "";
        progress = 0;
    }

    guiTask(int t, String s)
    {
        type = t;
        text = s;
        progress = 0;
    }

    guiTask(int t, String s, int prog)
    {
        type = t;
        text = s;
        progress = prog;
    }
}
