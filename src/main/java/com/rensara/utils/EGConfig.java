package com.rensara.utils;

/**
 * SIGN_APPKEY must stay base64 of a PKCS#8 RSA key. EGRSASignature.sign decodes it that way and
 * returns null for anything else.
 */
public class EGConfig {

    /**
     * Key that EGUtil.getRsaSign signs every request's parameters with (EGRSASignature.sign): base64
     * of a PKCS#8 RSA private key. This one is a 1024-bit test key made for this build; an SDK
     * server needs the matching public key to check the signatures.
     */
    public static final String SIGN_APPKEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgHRWjVUUVdh0zS1RhSPdKqPvg+YVshOukutDtmgB2wJLR21dPM5HeMFUfF2VA2FpbFGwOAo2UePybOs6FrzRgiDH/NV9mCna5TfS+bfgTuxOX6X2kC9FTDd+yBQDLov0NIN+REt4p5L84pESRhY+ot26DyMccwUEomDt3pwQq6eceVteZ20ToPHBQPCvARTgDSdfv6eM4FyFM/qy/RycGESMRSa+ZcAGE25Vja6VeR9qRTASKCdeNhopFhoC2wSsucWF4eR5e0ddJIK171Mzenyr5ZxPBfblBnydqy+W6o5bXXUAYNPv/a3kbOasLAyF89yYHuf0FdcSTbWVaodIfJkY8cbYCw1oauensGkqNJPDZRqXMqe0j+nCnLRBtQERRsClhTzHiwft0vImIQ9pFRYN73gXxWlsOnMLiwE7sRbP/gECkkkMWAs96HQKdhqRgAUZmXLrvcgbe6B5DhDJzoaOBMSJ3SmlacpoRkPoMDjmL6cJzx/SePa7IG7kIg0O0NWesayURHBkzPZ4kTEKlF/0xlbukGGMHjyfAqyogrcwZNfXJVODLQwLT8+MQVBAIcTx25sDzOTl697fvgtSgsZpvBBQ11TVpZ9bJEkjjVWSno2dfKYvjDPM6Slj+2I3ihig3SxAsQE7VJhhUSYH3s40neGEJ1hBVjqQx9IrMseCh1TCvvpGXsgN5HXOthwesC//4652zS9aiYNBiHGU4b9cMsMpqEmlX26Jpujflo9/DBJlVOla7Fg1DsMtPs+x4lqHRlbbKX+X7ZFNyIxFIbstJ47adxXbi/4Qt==";
}
