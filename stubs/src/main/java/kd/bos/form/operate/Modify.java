// Stand-in for the host platform's modify operation (kd.bos).
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
