/*
 * Builds a fixed help screen of five text lines on aiming, bombs, the in-game menu, pickups and
 * the stage goal. The form is its own listener for its single back command, which puts the shared
 * menu canvas back on the display.
 */
package machinegun;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The help screen. Its back command returns to the menu.
 */
public final class HelpForm extends Form implements CommandListener {
    private Display display;

    public HelpForm(Display display, int page) {
        super("帮助资料");
        this.display = display;
        this.append("用2、4、6、8键及1、3、7、9键移动准星，机枪会自动射击。\n");
        this.append("按5键或确认键投放炸弹，每次消耗一条命。\n");
        this.append("按0键或软键打开菜单，可返回游戏、重新再来或返回菜单。\n");
        this.append("击中掉落的物品可恢复20点生命或增加一条命。\n");
        this.append("每关得到40分即可过关，共12关。\n");
        this.addCommand(new Command("返回", Command.BACK, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Neither the command nor the screen is checked, since back is the only command the form
        // adds.
        this.display.setCurrent(MachineGun.instance.menuCanvas);
    }
}
