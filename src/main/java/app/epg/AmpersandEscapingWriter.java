/*
 * Bundles several one-argument callbacks in one class, choosing the behavior by the variant code
 * and reading the three untyped slots differently for each variant. Variant 0 takes a text line,
 * replaces every match of the regex in first with "&amp;", sets the BoolHolder in second when the
 * line changed, and writes the line plus a line break to the BufferedWriter in third. Every other
 * variant treats the argument as a Throwable and hands it to handleFailure.
 */
package app.epg;

import channels.BufferedQueue;
import channels.ChannelSymbols;

import core.VoidResult;

import coroutines.UndeliveredElements;

import failures.UndeliveredException;

import functions.UnaryFunction;

import java.io.BufferedWriter;

import runtime.BoolHolder;
import runtime.Intrinsics;
import runtime.LambdaBase;

import strings.TextRegex;

import suspend.ContextMap;

/** ###### = 传入数据, 做匹配处理, 并按行结束方式传递下去 ###### */
public final class AmpersandEscapingWriter extends LambdaBase implements UnaryFunction {

    /** 选择执行哪一种处理 */
    public final int variant;

    public final Object first;

    public final Object second;

    public final Object third;

    public AmpersandEscapingWriter(Object first, Object second, Object third, int variant) {
        // The arity given to the base is 1, matching the single argument of invoke.
        super(1);

        this.variant = variant;

        this.first = first;

        this.second = second;

        this.third = third;
    }

    public final void handleFailure(Throwable th) {
        switch (variant) {
            case 1:
                if (this.first != ChannelSymbols.EMPTY) {
                    UnaryFunction onDropped = ((BufferedQueue) this.second).onDropped;
                    android.support.v4.media.c_2.y(this.third);
                    throw null;
                }
                return;
            default: {
                // The default case runs the callback in first on the element in second. If that
                // call returns an exception, it is reported through the context in third rather
                // than thrown.
                UnaryFunction callback = (UnaryFunction) this.first;

                ContextMap context = (ContextMap) this.third;

                UndeliveredException exception = UndeliveredElements.callCatching(callback, this.second, null);

                if (exception != null) {
                    Intrinsics.handleException(context, exception);
                }
                return;
            }
        }
    }

    @Override
    public final Object invoke(Object objectParam) {

        VoidResult done = VoidResult.INSTANCE;

        try {
            switch (this.variant) {
                case 0:
                    String line = (String) objectParam;

                    Intrinsics.checkNotNullParameter(line, "line");

                    TextRegex s = (TextRegex) this.first;

                    // getClass() here only forces a null check on the regex before its pattern is
                    // used.
                    s.getClass();

                    // 把匹配到的字符替换成 "&amp;"
                    String stringReturnValue = s.pattern.matcher(line).replaceAll("&amp;");

                    Intrinsics.checkNotNullExpressionValue(stringReturnValue, "replaceAll(...)");

                    // 只要有一行被改动就记下
                    if (!Intrinsics.areEqual(stringReturnValue, line)) {
                        ((BoolHolder) this.second).value = true;
                    }

                    BufferedWriter buf = (BufferedWriter) this.third;

                    buf.write(stringReturnValue);

                    // newLine writes the platform line separator, so the output's line endings can
                    // differ from the input's.
                    buf.newLine();

                    return done;

                case 1:
                    handleFailure((Throwable) objectParam);
                    return done;

                default:
                    handleFailure((Throwable) objectParam);
                    return done;
            }
        } catch (Throwable th) {
            // write and newLine throw IOException, which invoke cannot declare; rethrow passes any
            // throwable on unchanged and unwrapped.
            throw rethrow(th);
        }
    }

    /**
     * The generic cast lets a checked exception leave a method that declares none. The return type
     * exists only so that "throw rethrow(th)" compiles.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable th) throws E {
        throw (E) th;
    }
}
