// Stand-in for the host platform's operation that does no data work (kd.bos).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
