/**
 * Runs a limited-trial gate from application properties: property 10 gives a link URL whose
 * presence enables the gate ("nolink" keeps the gate on but hides the link), 11 a timeout in
 * seconds, and 12 a launch limit. Each construction increments a one-byte launch count kept in
 * record "pc" and, once past the limit, starts in the expired state. States 0, 1 and 2 select one
 * of three single-message menus that update() builds lazily; handleCommand() switches states from
 * outside, and update() opens or advances the current menu and maps its soft-key results to
 * resuming the game, opening the link or closing the application.
 */
public final class TrialController implements Runnable
{
    /**
     * 0 shows the remaining-launches notice, 1 the expired notice and 2 the exit prompt; the value
     * indexes menus directly.
     */
    int state                      = 0;
    int spareCount;




    Menu        currentMenu;

    private int             useCount;
    private int             useLimit;
    private boolean         showLink;
    private Menu[]          menus;
    private String          linkUrl;
    boolean                 enabled;
    int timeoutMs;
    boolean                 finished;
    boolean exitRequested;

    public TrialController()
    {
        linkUrl = Assets.getAppProperty(10);
        enabled = linkUrl != null;
        showLink = !"nolink".equals(linkUrl);
        String config;
        if ((config = Assets.getAppProperty(11)) != null)
            timeoutMs = Integer.parseInt(config) * 1000;


        if ((config = Assets.getAppProperty(12)) != null)
        {
            useLimit = Integer.parseInt(config);
            if (useLimit != 0)
            {
                // the play counter is kept in the "pc" record
                byte[] data;
                // A missing record starts the count from zero with a fresh one-byte buffer.
                if ((data = Assets.readRecord("pc")) != null)
                    this.useCount = data[0];
                else data    = new byte[1];
                useCount++;
                data[0] = (byte) useCount;
                Assets.saveRecord("pc", data, 1);
                // For example, with a limit of 3 the fourth launch writes 4 and starts in state 1.
                if (useCount > useLimit)
                    state = 1;
            }
        }
    }

    /**
     * Command 2 pauses and reselects the notice or the expired state; command 4 asks for the exit
     * prompt. Returns true when the command was taken.
     */
    public final boolean handleCommand(int cmd)
    {
        if (!enabled)
            return false;
        if (cmd == 2)
        {
            Assets.pause();
            if (useCount > useLimit)
                state = 1;
            else
            {
                state = 0;
            }
            return true;
        }
        if (cmd == 4)
        {
            exitRequested = false;
            state = 2;
            return true;
        }
        return false;
    }

    public final int update(int keys)
    {
        if (!enabled)
            return 2;
        if (finished)
            return 0;


        int code = 0;
        if (menus == null)
            buildMenus();
        // A menu is opened on the frame it is selected and only advanced on later frames, so the
        // first frame of a state never consumes keys.
        if (currentMenu == null || currentMenu != menus[state])
        {


            currentMenu = menus[state];
            currentMenu.open();
        }
        else
        {
            int[] r;
            if ((r = currentMenu.advance(keys)) != null)
            {
                // Soft keys 1 and 5 resume the game with code 4, 24 opens the link, and 6 quits.
                if (r[1] == 1)
                {
                    exitRequested = true;
                    code = 4;
                }
                else if (r[1] == 24)
                {
                    MidletApp.openUrl(linkUrl);
                    finished = true;
                }
                else if (r[1] == 5)
                {
                    exitRequested = true;
                    code = 4;
                }
                else if (r[1] == 6)
                    finished = true;
            }
        }
        // Resuming resets to state 0 and drops the menus, so the next time the gate shows they are
        // rebuilt with the current counts.
        if (code != 0)
        {
            state        = 0;
            Assets.resume();
            currentMenu = null;
            menus       = null;
        }
        if (finished)
            try
            {
                MidletApp.instance.destroyApp(false);
            }
            catch (Exception ignored)
            {
            }
        return code;
    }

    public final void run()
    {
    }

    public final void buildMenus()
    {
        String s1 = Assets.getString(303);
        String s2;
        // For example, a limit of 5 and a count of 3 shows 3 launches left, counting the current
        // one.
        if (useLimit > 0)
        {
            s1 = s1 + "\\n" + Assets.formatMessage(Assets.getString(304), new String[]
            {
                      "" + (useLimit - useCount + 1)
            });
            if (useCount > useLimit)
                s2 = Assets.getString(305);
            else
                s2 = Assets.getString(306);
        }
        else
            s2 = Assets.getString(306);
        String s3;
        if (showLink)
        {
            Assets.registerCommand(24, 307, 0);
            s2 = s2 + "\\n" + Assets.getString(308);
            s3 = Assets.getString(309);
        }
        else
        {
            s3 = Assets.getString(310);
            s2 = s2 + "\\n" + s3;
        }
        // The soft keys match update(): state 0 offers continue (1), state 1 offers the link and
        // quit, and state 2 offers the link and continue (5) within the limit or quit (6) past it.
        menus = new Menu[3];
        String msg = Assets.getString(311);
        menus[0] = new Menu();
        menus[0].init(1, 2, 0);
        menus[0].setTitle(msg, null, 1);
        menus[0].addItem(
                  1, 1, s1, null, 0);
        menus[0].softKeys[0] = 1;
        menus[0].resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
        menus[1] = new Menu();
        menus[1].init(1, 2, 0);
        menus[1].setTitle(msg, null, 1);
        menus[1].addItem(
                  1, 1, s2, null, 0);
        if (showLink)
            menus[1].softKeys[0] = 24;
        menus[1].softKeys[1] = 6;
        menus[1].resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
        menus[2] = new Menu();
        menus[2].init(1, 2, 0);
        menus[2].setTitle(msg, null, 1);
        menus[2].addItem(
                  1, 1, s3, null, 0);
        if (showLink)
            menus[2].softKeys[0] = 24;
        if (useCount <= useLimit)
            menus[2].softKeys[1] = 5;
        else
            menus[2].softKeys[1] = 6;
        menus[2].resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
    }

    /**
     * Returns text only when the gate is enabled; the text comes from string 50, not from linkUrl.
     */
    public final String getLink()
    {
        if (!enabled)
            return null;
        return Assets.getString(50);
    }
}
