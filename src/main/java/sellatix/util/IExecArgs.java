/*
 * Three execArgs overloads, each taking the argument list, jar, console flag and system
 * properties; they differ by Java properties, an IFutureProofer, or a proofer with ctcprops.
 */
package sellatix.util;

import com.cisco.ctc.core.IFutureProofer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The launch argument builder of ExecArgs, as other class loaders see it.
 */
public interface IExecArgs {
    ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, Properties java) throws IOException;

    ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, IFutureProofer futureProofer) throws IOException;

    ArrayList execArgs(ArrayList args, String jar, boolean console, Properties sys, IFutureProofer futureProofer, Properties ctcprops) throws IOException;
}
