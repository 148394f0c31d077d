// Joins sbw_addition's bridges (LOL_141.sbw_addition.coremod.*) to their sites in Superb Warfare's classes.
var Opcodes = Java.type('org.objectweb.asm.Opcodes');
var InsnList = Java.type('org.objectweb.asm.tree.InsnList');
var InsnNode = Java.type('org.objectweb.asm.tree.InsnNode');
var VarInsnNode = Java.type('org.objectweb.asm.tree.VarInsnNode');
var LdcInsnNode = Java.type('org.objectweb.asm.tree.LdcInsnNode');
var MethodInsnNode = Java.type('org.objectweb.asm.tree.MethodInsnNode');
var TypeInsnNode = Java.type('org.objectweb.asm.tree.TypeInsnNode');

var SBW = 'com/atsuishio/superbwarfare/';
var VEHICLE = SBW + 'entity/vehicle/base/VehicleEntity';
var BRIDGES = 'LOL_141/sbw_addition/coremod/';

function bridge(owner, name, desc) {
    return new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGES + owner, name, desc, false);
}

function list() {
    var l = new InsnList();
    for (var i = 0; i < arguments.length; i++) l.add(arguments[i]);
    return l;
}

function aload(i) { return new VarInsnNode(Opcodes.ALOAD, i); }

// Every instruction matching the test, collected before any edit.
function find(method, test) {
    var out = [];
    var insns = method.instructions.toArray();
    for (var i = 0; i < insns.length; i++) if (test(insns[i])) out.push(insns[i]);
    return out;
}

function calls(owner, name) {
    return function (n) { return n instanceof MethodInsnNode && n.owner == owner && n.name == name; };
}

function opcode(op) {
    return function (n) { return n.getOpcode() == op; };
}

function target(cls, name, desc, edit) {
    return {
        'target': { 'type': 'METHOD', 'class': cls.replace(/\//g, '.'), 'methodName': name, 'methodDesc': desc },
        'transformer': function (method) { edit(method); return method; }
    };
}

// Level.m_5594_ / m_6263_ (playSound) becomes the bridge with the same arguments, the projectile appended.
function hitSound(vanilla, replacement) {
    return function (method) {
        find(method, calls('net/minecraft/world/level/Level', vanilla)).forEach(function (n) {
            var desc = '(Lnet/minecraft/world/level/Level;' + n.desc.substring(1, n.desc.indexOf(')')) + 'Ljava/lang/Object;)V';
            method.instructions.insertBefore(n, aload(0));
            method.instructions.set(n, bridge('ProjectileSoundBridge', replacement, desc));
        });
    };
}

// Engine lock at the start and before every return; Shift's slow drive on the max power it reads.
function engine(kind, slowDrive) {
    return function (method) {
        function lock(name) {
            return list(aload(0), new LdcInsnNode(kind), bridge('VehicleCombatBridge', name, '(Ljava/lang/Object;Ljava/lang/String;)V'));
        }
        find(method, opcode(Opcodes.RETURN)).forEach(function (n) { method.instructions.insertBefore(n, lock('engineTail')); });
        method.instructions.insert(lock('engineHead'));
        if (slowDrive) find(method, calls(VEHICLE, 'getMaxPower')).forEach(function (n) {
            method.instructions.insert(n, list(aload(0), bridge('SlowDriveBridge', 'apply', '(FLjava/lang/Object;)F')));
        });
    };
}

function initializeCoreMod() {
    var projectile = SBW + 'entity/projectile/ProjectileEntity';
    var hitBlock = '(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/phys/Vec3;)V';
    var renderer = SBW + 'client/renderer/entity/VehicleRenderer';
    return {
        'projectile_tick': target(projectile, 'm_8119_', '()V', function (m) {
            find(m, opcode(Opcodes.RETURN)).forEach(function (n) {
                m.instructions.insertBefore(n, list(aload(0), bridge('ProjectileSoundBridge', 'tickProjectile', '(Ljava/lang/Object;)V')));
            });
        }),
        'projectile_hit_block': target(projectile, 'onHitBlock', hitBlock, hitSound('m_5594_', 'playBlockHitSoundAtPos')),
        'projectile_hit_entity': target(projectile, 'onHitEntity', '(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Z)V',
            hitSound('m_5594_', 'playEntityHitSoundAtPos')),
        'projectile_hit_vehicle': target(projectile, 'onHitVehicle', '(L' + VEHICLE + ';Lnet/minecraft/world/phys/Vec3;)V',
            hitSound('m_5594_', 'playVehicleHitSoundAtPos')),
        'cannon_shell_hit_block': target(SBW + 'entity/projectile/CannonShellEntity', 'onHitBlock', hitBlock,
            hitSound('m_6263_', 'playBlockHitSoundAtXyz')),

        'vehicle_hurt': target(VEHICLE, 'm_6469_', '(Lnet/minecraft/world/damagesource/DamageSource;F)Z', function (m) {
            m.instructions.insert(list(aload(0), aload(1), new VarInsnNode(Opcodes.FLOAD, 2),
                bridge('ObbDamageBridge', 'apply', '(Ljava/lang/Object;Lnet/minecraft/world/damagesource/DamageSource;F)F'),
                new VarInsnNode(Opcodes.FSTORE, 2)));
        }),
        'vehicle_step_height': target(VEHICLE, 'getStepHeight', '()F', function (m) {
            find(m, opcode(Opcodes.FRETURN)).forEach(function (n) {
                m.instructions.insertBefore(n, list(aload(0), new InsnNode(Opcodes.SWAP), bridge('SbwStepHeight', 'clamp', '(Ljava/lang/Object;F)F')));
            });
        }),
        'vehicle_tick': target(VEHICLE, 'm_8119_', '()V', function (m) {
            find(m, calls(VEHICLE, 'heal')).forEach(function (n) {
                m.instructions.insertBefore(n, bridge('VehicleCombatBridge', 'bodyRepairAmount', '(F)F'));
            });
            find(m, calls(VEHICLE, 'partHealthRegen')).forEach(function (n) {
                m.instructions.insertBefore(n, list(new InsnNode(Opcodes.DUP), bridge('VehicleCombatBridge', 'capturePartHealth', '(Ljava/lang/Object;)V')));
                m.instructions.insert(n, list(aload(0), bridge('VehicleCombatBridge', 'restorePartHealth', '(Ljava/lang/Object;)V')));
            });
        }),
        'vehicle_turret_angle': target(VEHICLE, 'adjustTurretAngle', '(Lnet/minecraft/world/phys/Vec3;)V', function (m) {
            // Nashorn hands the LDC's Float 0.2F over as a number close to 0.2.
            find(m, function (n) { return n instanceof LdcInsnNode && Math.abs(n.cst - 0.2) < 1e-6; }).forEach(function (n) {
                m.instructions.insert(n, bridge('VehicleCombatBridge', 'turretDamagedSpeedFactor', '(F)F'));
            });
        }),
        'vehicle_track_engine': target(VEHICLE, 'trackEngine', '()V', engine('TRACK', true)),
        'vehicle_wheel_engine': target(VEHICLE, 'wheelEngine', '()V', engine('WHEEL', true)),
        'vehicle_ship_engine': target(VEHICLE, 'shipEngine', '()V', engine('SHIP', true)),
        'vehicle_helicopter_engine': target(VEHICLE, 'helicopterEngine', '()V', engine('HELICOPTER', false)),
        'vehicle_camera': target(VEHICLE, 'getCameraPosition', '(Lnet/minecraft/world/entity/Entity;FZ)Lnet/minecraft/world/phys/Vec3;', function (m) {
            find(m, opcode(Opcodes.ARETURN)).forEach(function (n) {
                m.instructions.insertBefore(n, list(aload(0), new VarInsnNode(Opcodes.FLOAD, 2), new VarInsnNode(Opcodes.ILOAD, 3),
                    bridge('GunSightBridge', 'override', '(Lnet/minecraft/world/phys/Vec3;Ljava/lang/Object;FZ)Lnet/minecraft/world/phys/Vec3;')));
            });
        }),

        // At heal(amount) the stack holds (vehicle, amount).
        'repair_tool': target(SBW + 'item/RepairToolItem', 'repairVehicle',
            '(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;)Z', function (m) {
            find(m, calls(VEHICLE, 'heal')).forEach(function (n) {
                m.instructions.insertBefore(n, list(
                    aload(2), bridge('ObbPartHealthBridge', 'markRepairSource', '(Ljava/lang/Object;)V'),
                    new InsnNode(Opcodes.DUP2), bridge('VehicleCombatBridge', 'repairToolHeal', '(Ljava/lang/Object;F)F'),
                    new InsnNode(Opcodes.SWAP), new InsnNode(Opcodes.POP),
                    new InsnNode(Opcodes.DUP2), bridge('ObbPartHealthBridge', 'repairHitPart', '(Ljava/lang/Object;F)V')));
            });
        }),
        'client_vehicle_keys': target(SBW + 'event/ClientEventHandler', 'handleVehicleInput', '()V', function (m) {
            find(m, calls(SBW + 'event/ClientEventHandler', 'sendVehicleKeys')).forEach(function (n) {
                m.instructions.insertBefore(n, bridge('QuickDriveBridge', 'remap', '(S)S'));
            });
        }),
        'explosion_resistance': target(SBW + 'tools/CustomExplosion', 'collectBlocks', '()V', function (m) {
            find(m, calls(SBW + 'tools/CustomExplosion', 'getBlockExplosionResistance')).forEach(function (n) {
                m.instructions.insert(n, bridge('SbwExplosionResist', 'apply', '(F)F'));
            });
        }),
        'vehicle_render': target(renderer, 'm_7392_',
            '(L' + VEHICLE + ';FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V', function (m) {
            find(m, calls(renderer, 'modelEntry')).forEach(function (n) {
                m.instructions.insert(n, list(aload(1),
                    bridge('GunSightBridge', 'hideModelEntry', '(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;'),
                    new TypeInsnNode(Opcodes.CHECKCAST, renderer + '$ModelEntry')));
            });
        })
    };
}
