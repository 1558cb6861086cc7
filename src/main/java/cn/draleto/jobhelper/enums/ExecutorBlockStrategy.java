/*
 * Three block-strategy names, held as implicitly static final String constants.
 */
package cn.draleto.jobhelper.enums;

public interface ExecutorBlockStrategy {

    String SERIAL_EXECUTION = "SERIAL_EXECUTION";

    String DISCARD_LATER = "DISCARD_LATER";

    String COVER_EARLY = "COVER_EARLY";

}
