// Stand-in for the host platform's operation options that a plug-in creates (kd.bos): named variables.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
