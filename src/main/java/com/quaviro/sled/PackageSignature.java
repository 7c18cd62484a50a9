/*
 * Reads this app's own signing certificate and summarizes it. getSignatureInfo fetches the
 * package's first signature and passes its bytes to parseSignature, which parses them as an X.509
 * certificate and fills a SignatureInfo holder with the algorithm name, public key text, serial
 * number, subject name and a hex digest of the encoded certificate.
 */
package com.quaviro.sled;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apaches.commons.codec.digest.DigestUtils;

/**
 * 应用签名工具类
 */
public class PackageSignature {


    /**
     * 获取应用签名信息
     * @param context
     * @return
     */
    public static SignatureInfo getSignatureInfo(Context context){
        SignatureInfo info = null;
        try {
            // Only signatures[0] is used; any failure, including a missing package or an empty
            // signatures array, is printed and leaves the method returning null, so callers must
            // check for null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            info = parseSignature(sign.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    protected static SignatureInfo parseSignature(byte[] signature) throws CertificateException {

        // Throws CertificateException when the bytes are not a valid certificate; getSignatureInfo
        // catches it.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFactory
                .generateCertificate(new ByteArrayInputStream(signature));
        // The digest covers the full encoding from getEncoded, so any change to the certificate
        // changes shaHex.
        String shaHex = DigestUtils.shaHex(cert.getEncoded());
        SignatureInfo info = new SignatureInfo();
        info.setSigAlgName(cert.getSigAlgName());
        // Public key and subject are stored as their toString text, whose format depends on the
        // security provider.
        info.setPublicKey(cert.getPublicKey().toString());
        info.setSerialNumber(cert.getSerialNumber().toString());
        info.setSubjectDN(cert.getSubjectDN().toString());
        info.setShaHex(shaHex);
        return info;

    }

    /**
     * Plain holder of strings filled by parseSignature; each field stays null until its setter is
     * called.
     */
    public static class SignatureInfo {

        /**
         * 签名算法名称
         */
        protected String sigAlgName;

        /**
         * publicKey公钥
         */
        protected String publicKey;

        /**
         * serialNumber序列号
         */
        protected String serialNumber;

        /**
         * subjectDN拥有者
         */
        protected String subjectDN;

        /**
         * Sha Hex值
         */
        protected String shaHex;

        public String getSigAlgName() {
            return sigAlgName;
        }

        public void setSigAlgName(String sigAlgName) {
            this.sigAlgName = sigAlgName;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getSubjectDN() {
            return subjectDN;
        }

        public void setSubjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
        }

        public String getShaHex() {
            return shaHex;
        }

        public void setShaHex(String shaHex) {
            this.shaHex = shaHex;
        }
    }

}
