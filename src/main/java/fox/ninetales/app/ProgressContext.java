/*
 * Tracks progress as a total from 0 to 100 in a tree of contexts. distribute splits the part of
 * this context not yet done among new children and gives each a scale. A child's progress is
 * multiplied by its scale and added to its parent, so when every child finishes the parent reaches
 * 100. When the last child reports done, the parent finishes with a combined status and passes it
 * further up. Once finished, a context ignores further names, work and results.
 */
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;

import java.util.ArrayList;
import java.util.List;

public class ProgressContext implements FXProgressContext {

    protected ProgressContext parent;

    protected int id;

    protected List<Integer> taskIdList;

    protected double sum = 0;

    protected String name = "";

    protected double scale = 1.0;

    protected List<FXProgressStatus> statuses = new ArrayList<FXProgressStatus>();

    protected boolean finishFlag = false;

    protected ProgressContext(ProgressContext parent, int id, double scale) {
        super();
        this.parent = parent;
        this.id = id;
        this.scale = scale;
    }

    public ProgressContext() {

    }

    /**
     * Allowed only once per context; later calls return null. Example: with sum 20 and n = 4, each
     * child gets scale 0.8 / 4 = 0.2, so 50 units of child work add 10 to the parent.
     */
    @Override
    public FXProgressContext[] distribute(int n) {
        if (taskIdList != null) {
            return null;
        }

        double subScale = ((100.0 - sum) / 100.0) / n;
        taskIdList = new ArrayList<Integer>();
        FXProgressContext[] cs = new FXProgressContext[n];
        for (int i = 0; i < n; i++) {
            cs[i] = new ProgressContext(this, i, subScale);
            taskIdList.add(i);
        }
        return cs;
    }

    /**
     * Splits the remaining share in proportion to ratios. Example: with sum 40 and ratios {1, 3},
     * left is 0.6 and the children get scales 0.15 and 0.45.
     */
    @Override
    public FXProgressContext[] distribute(int[] ratios) {
        if (taskIdList != null) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < ratios.length; i++) {
            sum += ratios[i];
        }

        double left = (100 - this.sum) / 100.0;
        taskIdList = new ArrayList<Integer>();
        FXProgressContext[] cs = new FXProgressContext[ratios.length];
        for (int i = 0; i < ratios.length; i++) {
            double subScale = left * ratios[i] / sum;
            cs[i] = new ProgressContext(this, i, subScale);
            taskIdList.add(i);
        }
        return cs;
    }

    public void setName(String name) {
        if (this.finishFlag) {
            return;
        }
        this.name = name;
        if (this.parent != null) {
            this.parent.innerSetName(this.name);
        }
    }

    public void work(double rate) {
        work(name, rate);
    }

    /**
     * The total is clamped to 0..100, and only the amount actually applied is passed up. With sum
     * 90, adding 30 sets sum to 100 and sends 10 times scale to the parent. Falling below 0 sends
     * nothing.
     */
    public void work(String name, double rate) {
        if (this.finishFlag) {
            return;
        }
        this.name = name;
        double results = this.sum + rate;
        if (results < 0) {
            results = 0;
            rate = 0;
            this.sum = results;
        } else if (results > 100) {
            rate = 100 - this.sum;
            this.sum = 100;
        } else {
            this.sum = results;
        }

        if (this.parent != null) {
            rate *= this.scale;
            this.parent.innerWork(name, rate);
        }
    }

    public void done(FXProgressStatus status) {
        if (this.finishFlag) {
            return;
        }

        // Tops the total up to 100 first so the parent receives this child's full share. This must
        // happen before finishFlag is set, because work ignores finished contexts.
        double remainder = 100 - this.sum;
        if (remainder > 0) {
            work(remainder);
        }
        this.finishFlag = true;
        if (this.parent != null) {
            this.parent.innerDone(this.id, status);
        }
    }

    public void success() {
        done(FXProgressStatus.SUCCESS);
    }

    public void cancel() {
        done(FXProgressStatus.FAIL);
    }

    void innerSetName(String name) {
        this.setName(name);
    }

    void innerWork(String name, double rate) {
        this.work(name, rate);
    }

    void innerDone(int id, FXProgressStatus result) {
        if (this.finishFlag) {
            return;
        }

        // Each child id counts once; a repeat report finds no id and is ignored.
        int index = this.taskIdList.indexOf(id);
        if (index == -1) {
            return;
        }
        this.taskIdList.remove(index);
        this.statuses.add(result);
        if (this.taskIdList.size() == 0) {
            // The first FAIL, FAIL_RESTART or SUCCESS_RESTART in report order becomes the result;
            // if none occurs, the result is SUCCESS.
            FXProgressStatus rs = FXProgressStatus.SUCCESS;
            int len = statuses.size();
            for (int i = 0; i < len; i++) {
                FXProgressStatus status = statuses.get(i);
                if (FXProgressStatus.FAIL.equals(status) || 
                    FXProgressStatus.FAIL_RESTART.equals(status) ||
                    FXProgressStatus.SUCCESS_RESTART.equals(status)) {
                    rs = status;
                    break;
                }
            }
            done(rs);
        }
    }
}
