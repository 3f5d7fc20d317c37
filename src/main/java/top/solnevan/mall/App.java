/*
 * On process start it stores the application context for the shared AppUtils helpers. It then
 * checks two things: the installed package's signing certificates must hash to a fixed SHA-256 hex
 * value, and no debugger may be attached or awaited. If either check fails, the process ends
 * itself. signatureOk reads the certificates in the way that suits the API level, and hit hashes
 * and compares them.
 */
package top.solnevan.mall;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.security.MessageDigest;

import app.mall.ui.AppUtils;

public class App extends Application {

    // 期望的签名证书 SHA-256
    private static final String EXPECT_SHA256 = "95b12fced6b702c84695670057fcc18c3fc63ee392db0e742fcd60faa980da91";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the checks, so shared helpers have a context from the very start of the
        // process.
        AppUtils.appContext = getApplicationContext();
        // 签名不符或正被调试时结束进程
        if (!signatureOk() || debuggerOn()) {
            try {
                // Pauses briefly before ending the process. An interrupt is ignored so the kill
                // always follows.
                Thread.sleep(120L);
            } catch (Exception e) {}
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs only if killProcess returns.
            System.exit(0);
        }
    }

    // 是否已挂载调试器或正在等待调试器
    private boolean debuggerOn() {
        try {
            return Debug.isDebuggerConnected()
                    || Debug.waitingForDebugger();
        } catch (Throwable t) {
            // Any failure while checking counts as "not debugging", so this check alone never ends
            // the process on an error.
            return false;
        }
    }

    private boolean signatureOk() {
        try {
            PackageManager pm = getPackageManager();
            // API 28+ 通过 SigningInfo 读取签名，旧版本读取 signatures
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = pi.signingInfo;
                if (si == null) return false;
                // With several signers the current signer set is used. With one signer the full
                // rotation history is used, so a match on any past certificate passes.
                sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
            } else {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            return hit(sigs);
        } catch (Exception e) {
            // A lookup failure counts as a bad signature, which ends the process.
            return false;
        }
    }

    // 计算每个证书的 SHA-256 并与期望值比对，任一命中即通过
    private boolean hit(Signature[] sigs) {
        // No certificates means no match.
        if (sigs == null || sigs.length == 0) return false;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                byte[] h = md.digest(s.toByteArray());
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64
                // characters. equalsIgnoreCase would also accept an uppercase constant.
                for (byte b : h) sb.append(String.format("%02x", b));
                if (EXPECT_SHA256.equalsIgnoreCase(sb.toString())) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
