/*
 * Pairs a kind number with an ActionTarget and a flag whose getter and setter synchronize on the
 * instance.
 */
package unnamed;

public class TargetFlag
{
    public int kind;

    public ActionTarget target;

    private boolean flag = false;

    public TargetFlag(int kind, ActionTarget target)
    {
        this.kind = kind;
        this.target = target;
    }

    public synchronized boolean getFlag() { return flag; }

    public synchronized void setFlag(boolean flag)
    {
        this.flag = flag;
    }
}
